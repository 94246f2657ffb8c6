/*
 * Shows dashboard users as a tree table, with each user as a top-level row and that user's account
 * conversations as child rows beneath it. Each user row is driven by a UserPresenter, an
 * account-state watcher that owns a lazily built UserRowView of cell components. Each conversation
 * row is driven by a ConversationPresenter and its ConversationRowView. The column generators hand
 * those components to the table and ask the presenters to refresh them. Model events coalesce
 * through a shared scheduled executor into UI changes applied inside rootUI.access, while
 * filtering and sorting follow the widget's filter set and comparator and are skipped while
 * initializing.
 */
package com.evleren.panel.client.core.dashboard.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientUtils;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.account.conversation.XAccountConversation;
import com.evleren.panel.client.account.conversation.XAccountConversationAction;
import com.evleren.panel.client.account.filter.UserAccountFilter;
import com.evleren.panel.client.core.dashboard.MultiUsersDashboardWidget;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.user.action.XUserAction;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.SetUserStatusRequest;
import com.evleren.panel.lib.util.BidirectionalMap;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.lib.vaadin.request.PermissibleUIRequest;
import com.evleren.panel.vaadin.shared.ui.DropDownMenuItem;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;
import com.evleren.panel.vaadin.ui.DropDownMenu;
import com.evleren.panel.vaadin.ui.OverlayWrapper;
import com.evleren.panel.vaadin.ui.PassthroughTreeTable;
import com.evleren.panel.vaadin.ui.TimerLabel;
import com.evleren.panel.vaadin.ui.UserComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the list layout of the multi-user dashboard. The view listens to its own column
 * reorder and resize events so that every layout change is persisted through the widget.
 */
public class ListUserDashboardView
		extends PassthroughTreeTable
		implements MultiUserDashboardView,
		Table.ColumnReorderListener,
		Table.ColumnResizeListener {

	private static final long serialVersionUID = 3270814713455013744L;

	private static final Logger logger = LoggerFactory.getLogger(ListUserDashboardView.class);

	/**
	 * Translation keys resolved through rootUI.__. The first two are the talking-to texts for rows
	 * that are not fully licensed; updateCallState picks between them according to whether the
	 * current user is full.
	 */
	private static final String I18N_KEY_UNLICENSED = "com.evleren.panel.client.core.dashboard.ui.UserOverviewWidget.UnlicensedText";
	private static final String I18N_KEY_UNLICENSED_2 = "com.evleren.panel.client.core.dashboard.ui.UserOverviewWidget.UnlicensedText2";
	private static final String I18N_KEY_RETURNING = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_ReturningLabel";
	private static final String I18N_KEY_PERMISSION_DENIED = "com_evleren_panel_client_ClientApplication_NoPermissionNotification";
	private static final String I18N_KEY_CUSTOM_STATUS = "com.evleren.panel.client.framework.custom_status";
	private static final String I18N_KEY_USER_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_UserLabel";
	/**
	 * Header keys for the generated columns, in the same order as the visible-column array set in
	 * the constructor.
	 */
	private static final String I18N_COLUMN_NAME = "com.evleren.panel.client.dashboard.users.list.column.name";
	private static final String I18N_COLUMN_STATUS = "com.evleren.panel.client.dashboard.users.list.column.status";
	private static final String I18N_COLUMN_ACCOUNT = "com.evleren.panel.client.dashboard.users.list.column.account";
	private static final String I18N_COLUMN_TALKING_TO = "com.evleren.panel.client.dashboard.users.list.column.talking_to";
	private static final String I18N_COLUMN_TALK_TIME = "com.evleren.panel.client.dashboard.users.list.column.talk_time";
	private static final String I18N_COLUMN_ACTIONS = "com.evleren.panel.client.dashboard.users.list.column.action";
	private static final String ROW_UPDATE_DELAY_PROP_NAME = "com.evleren.panel.client.dashboard.users.list.row.delay";
	/**
	 * Milliseconds a presenter waits before applying a batched row refresh. It is read once at
	 * class load from the system property and defaults to 100.
	 */
	private static final long ROW_UPDATE_DELAY = Long.getLong(ROW_UPDATE_DELAY_PROP_NAME, 100);
	private static final String SORT_DELAY_PROP_NAME = "com.evleren.panel.client.dashboard.users.list.sort.delay";
	/**
	 * Milliseconds between a sort request and the queued table sort. It is read once at class load
	 * and defaults to 100.
	 */
	private static final long SORT_DELAY = Long.getLong(SORT_DELAY_PROP_NAME, 100);
	/**
	 * Key under which the serialized column layout (order, widths, collapsed state) is stored in
	 * the widget configuration map.
	 */
	private static final String TABLE_CONFIG_PROP_NAME = "user.dashboard.view.list.table";

	/**
	 * Shared by every instance of this view in the JVM. It runs delayed row refreshes and sorts,
	 * and each task it runs re-enters the UI through rootUI.access before touching components.
	 */
	private static final ScheduledThreadPoolExecutor delayExecutor;
	/**
	 * Maps the widget's sort type ids to column property ids in both directions. sortUsers turns a
	 * comparator's type id into a column, and the header listener turns a clicked column back into
	 * a type id. Account and actions have no entry, so clicks on those headers are ignored.
	 */
	private static final BidirectionalMap<String, String> sortTypeIdsToPropertyIds = new BidirectionalMap<String, String>();

	static {
		sortTypeIdsToPropertyIds.put("Call Status", "state");
		sortTypeIdsToPropertyIds.put("Name", "displayName");
		sortTypeIdsToPropertyIds.put("Status", "status");
		sortTypeIdsToPropertyIds.put("Talk Time", "talkTime");
		sortTypeIdsToPropertyIds.put("Caller ID (Name)", "talkingTo");

		// Pool sizes come from system properties, defaulting to 3 and 300. After the executor is
		// built, its core size is set to the second value, so with defaults the core size ends at
		// 300.
		final int corePoolSize = Integer.getInteger("com.evleren.panel.client.dashboard.users.list.corePoolSize", 3);
		final int maxPoolSize = Integer.getInteger("com.evleren.panel.client.dashboard.users.list.maxPoolSize", 300);
		delayExecutor = new ScheduledThreadPoolExecutor(corePoolSize);
		delayExecutor.setCorePoolSize(maxPoolSize);
	}

	/**
	 * Bundle context of the OSGi bundle that loaded this class. It is handed to every
	 * UserPresenter for its watcher initialisation.
	 */
	private final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
	private final ClientRootUI rootUI;
	private final User currentUser;

	/**
	 * Set through setDashboardWidget after construction. filterUsers, the column listeners and the
	 * header listener all dereference it, so it must be set before any of them run.
	 */
	private MultiUsersDashboardWidget widget;
	/**
	 * True while the view is being relocated. attach and detach then skip listener registration
	 * and presenter teardown, so presenters and their cached state survive the move.
	 */
	private boolean moving = false;
	/**
	 * While true, filterUsers, sortUsers and the container's item-set-change events are skipped
	 * entirely rather than queued.
	 */
	private boolean initializing = false;

	/**
	 * Holds User and XAccountConversation item ids. Each conversation is parented to the user
	 * whose account it belongs to.
	 */
	private final HierarchicalContainer data = new UserContainer();
	/**
	 * The container filter currently installed. It is kept so filterUsers can remove it before
	 * building the next one.
	 */
	private Container.Filter filter;
	/**
	 * Stored by reference, not copied. UserItemFilter, the presenters' account checks and
	 * calculateTopConversation all read this same set.
	 */
	private Set<UserAccountFilter> userAccountFilters = new HashSet<UserAccountFilter>();
	/**
	 * Comparator chosen by the widget. Null means no comparator-driven order.
	 */
	private UserComparator userComparator;
	/**
	 * One presenter per user, created in addUser and dropped in removeUser. Column generators, the
	 * filter and the transferable assume an entry exists for every User item in the container.
	 */
	private final Map<User, UserPresenter> userPresenters = new HashMap<User, UserPresenter>();
	/**
	 * True while a delayed sort is queued and has not yet started.
	 */
	private final AtomicBoolean sorting = new AtomicBoolean(false);
	/**
	 * Re-runs filtering when the current user's "full" property changes, because row visibility
	 * depends on it.
	 */
	private final CurrentUserLicenseListener currentUserLicenseListener = new CurrentUserLicenseListener();

	public ListUserDashboardView(ClientRootUI rootUI) {
		this.rootUI = rootUI;
		currentUser = rootUI.getCurrentUser();

		// Selection is off; row clicks are routed to presenters by the item click listener
		// instead.
		setSizeFull();
		setImmediate(true);
		setSelectable(false);
		setMultiSelect(false);
		setColumnReorderingAllowed(true);
		setColumnCollapsingAllowed(true);
		setSortEnabled(true);
		addStyleName("borderless");
		addStyleName("users-widget-list-view");
		// Every visible column is generated, and the container declares no properties. Cell
		// content therefore comes entirely from the presenters' row views.
		setContainerDataSource(data);
		addColumnReorderListener(this);
		addColumnResizeListener(this);
		// Rows are draggable. getTransferable replaces the table's transferable so a drag carries
		// the domain object behind the row rather than the raw item id.
		setDragMode(TableDragMode.ROW);
		setDropHandler(new TableDropHandler());
		addItemClickListener(new TableClickListener());
		addHeaderClickListener(new TableHeaderClickListener());

		// Each generator returns a cached component from the row's view and then asks the
		// presenter to refresh it. The same column ids are used by the visible-column list, the
		// widths and the sort map.
		StateColumnGenerator stateColumnGenerator = new StateColumnGenerator();
		addGeneratedColumn("state", stateColumnGenerator);
		DisplayNameColumnGenerator displayNameColumnGenerator = new DisplayNameColumnGenerator();
		addGeneratedColumn("displayName", displayNameColumnGenerator);
		StatusColumnGenerator statusColumnGenerator = new StatusColumnGenerator();
		addGeneratedColumn("status", statusColumnGenerator);
		AccountColumnGenerator accountColumnGenerator = new AccountColumnGenerator();
		addGeneratedColumn("account", accountColumnGenerator);
		TalkingToColumnGenerator talkingToColumnGenerator = new TalkingToColumnGenerator();
		addGeneratedColumn("talkingTo", talkingToColumnGenerator);
		TalkTimeColumnGenerator talkTimeColumnGenerator = new TalkTimeColumnGenerator();
		addGeneratedColumn("talkTime", talkTimeColumnGenerator);
		ActionColumnGenerator actionColumnGenerator = new ActionColumnGenerator();
		addGeneratedColumn("actions", actionColumnGenerator);

		setColumnWidth("state", 50);
		setColumnWidth("actions", 200);
		// The visible-column ids and the header array below are matched by index, so reordering
		// one requires reordering the other. The state column has an empty header.
		setVisibleColumns(new Object[] { "state", "displayName", "status", "account", "talkingTo", "talkTime", "actions" });
		setColumnHeaders(new String[] { "", rootUI.__(I18N_COLUMN_NAME), rootUI.__(I18N_COLUMN_STATUS),
				rootUI.__(I18N_COLUMN_ACCOUNT), rootUI.__(I18N_COLUMN_TALKING_TO), rootUI.__(I18N_COLUMN_TALK_TIME),
				rootUI.__(I18N_COLUMN_ACTIONS) });
		// The status column starts collapsed. Users can show it again because column collapsing is
		// allowed.
		setColumnCollapsed("status", true);
	}

	@Override
	public void setDashboardWidget(MultiUsersDashboardWidget widget) {
		this.widget = widget;
	}

	@Override
	public Component getSettingsComponent() {
		// This view has no settings panel, so saving settings always succeeds.
		return null;
	}

	@Override
	public boolean settingsSaved() {
		return true;
	}

	@Override
	public void setConfiguration(Map<String, String> configuration) {
		// A missing key leaves the current layout untouched. Otherwise the stored layout is
		// applied under the UI lock through rootUI.access.
		final String config = configuration.get(TABLE_CONFIG_PROP_NAME);
		if (config != null) {
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					Utilities.parseTableConfiguration(config, ListUserDashboardView.this);
				}
			});
		}
	}

	@Override
	public void getConfiguration(Map<String, String> configuration) {
		// Writes the current layout under the same key that setConfiguration reads.
		configuration.put(TABLE_CONFIG_PROP_NAME, Utilities.generateTableConfiguration(this));
	}

	@Override
	public void attach() {
		super.attach();
		// When only moving, the license listener registered by the earlier attach is still in
		// place, because detach skipped its removal. It is therefore registered once across a
		// move.
		if (moving) {
			return;
		}
		currentUser.addPropertyChangeListener("full", currentUserLicenseListener);
	}

	@Override
	public void detach() {
		super.detach();
		// Keep the presenters alive while the view is only being moved
		if (moving) {
			return;
		}
		// Destroying a presenter unregisters its model listeners. The presenters stay in the map
		// and the items stay in the container.
		for (UserPresenter presenter : userPresenters.values()) {
			presenter.destroy();
		}
		currentUser.removePropertyChangeListener("full", currentUserLicenseListener);
	}

	@Override
	public ViewType getViewType() {
		return ViewType.LIST;
	}

	@Override
	public void setInitializing(boolean initializing) {
		logger.debug("Setting initializing to {}", initializing);
		this.initializing = initializing;
	}

	@Override
	public void setUserComparator(final UserComparator userComparator) {
		// The table's sort comes from an ItemSorter: a comparator-backed UserItemSorter, or the
		// container's default property sorter when the comparator is null. The sorter is swapped
		// under the UI lock, and sortUsers then queues the table sort after SORT_DELAY.
		this.userComparator = userComparator;
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				if (userComparator != null) {
					data.setItemSorter(new UserItemSorter(userComparator));
				} else {
					data.setItemSorter(new DefaultItemSorter());
				}
			}
		});
		sortUsers();
	}

	@Override
	public void setUserAccountFilters(Set<UserAccountFilter> userAccountFilters) {
		// The set is kept by reference, then the container filter is rebuilt from it.
		this.userAccountFilters = userAccountFilters;
		filterUsers();
	}

	@Override
	public void addUser(final User user) {
		logger.debug("Adding user {}", user);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				try {
					// The presenter goes into the map before the item enters the container,
					// because the column generators look it up as soon as the row is rendered. If
					// init throws, the failure is logged and the user gets no row.
					UserPresenter userPresenter = new UserPresenter(bundleContext, rootUI, user);
					userPresenters.put(user, userPresenter);
					userPresenter.init();
					data.addItem(user);
					// The expand control is only enabled if conversation rows already exist under
					// this user. addAccountConversation enables it later otherwise.
					setChildrenAllowed(user, hasChildren(user));
				} catch (InvalidSyntaxException e) {
					logger.error("Failed to add user", e);
				}
			}
		});
		// Queued after the add so that the new row takes its place in the current order.
		sortUsers();
	}

	@Override
	public void removeUser(final User user) {
		logger.debug("Removing user {}", user);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				// The row is removed first, then the presenter is torn down so its model listeners
				// stop firing for this user.
				data.removeItem(user);
				UserPresenter userPresenter = userPresenters.get(user);
				if (userPresenter != null) {
					userPresenter.destroy();
					userPresenters.remove(user);
				}
			}
		});
	}

	@Override
	public void filterUsers() {
		if (initializing) {
			return;
		}
		logger.debug("Filtering users");
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				// The old filter is removed before prevSize is read, so prevSize is the unfiltered
				// count. Example: 10 users, 7 pass the new filter, so 10 > 7 and the widget is
				// told the list is filtered. With an empty filter set nothing is installed, both
				// sizes match, and the flag is false.
				if (filter != null) {
					data.removeContainerFilter(filter);
					filter = null;
				}
				int prevSize = data.size();
				if (!userAccountFilters.isEmpty()) {
					filter = new UserItemFilter(userAccountFilters);
					data.addContainerFilter(filter);
				}
				int newSize = data.size();
				widget.setFiltered(prevSize > newSize);
			}
		});
		// Alert all user presenters that the filter has changed so they
		// can change their selected account if necessary
		for (UserPresenter userPresenter : userPresenters.values()) {
			userPresenter.filterSelectedAccount();
		}
	}

	@Override
	public void sortUsers() {
		if (initializing) {
			return;
		}
		logger.debug("Sorting users");
		// Without a comparator, the target is no sort property in ascending order. Example: a
		// comparator with type "Talk Time" and descending order yields "talkTime" with
		// sortDescending true.
		String sortPropertyId = null;
		boolean sortDescending = false;
		if (userComparator != null) {
			sortPropertyId = sortTypeIdsToPropertyIds.getValue(userComparator.getSortTypeId());
			sortDescending = userComparator.isSortDescending();
		}
		// The sort we are going to do now
		final String fsortPropertyId = sortPropertyId;
		final boolean fsortDescending = sortDescending;
		// Whether the requested sort differs from the table's current sort
		final boolean sortChanged = !Objects.equals(getSortContainerPropertyId(), fsortPropertyId)
				|| isSortAscending() == fsortDescending;
		// Only one delayed sort is queued at a time unless the sort changed
		if (sorting.compareAndSet(false, true) || sortChanged) {
			delayExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					// The flag is cleared when the task starts, before the sort runs, so a request
					// arriving during the sort queues a fresh one.
					sorting.set(false);
					rootUI.access(new Runnable() {
						@Override
						public void run() {
							if (fsortPropertyId != null) {
								// The table takes ascending flags, so the descending flag is inverted
								sort(new Object[] { fsortPropertyId }, new boolean[] { !fsortDescending });
							} else {
								// Empty arrays sort on no property, which leaves the table without
								// a sort column.
								sort(new Object[] {}, new boolean[] {});
							}
						}
					});
				}
			}, SORT_DELAY, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	@Override
	public void columnResize(ColumnResizeEvent event) {
		// Every column resize and reorder is persisted immediately through the widget.
		widget.saveConfiguration();
	}

	@Override
	public void columnReorder(ColumnReorderEvent event) {
		widget.saveConfiguration();
	}

	@Override
	public TableTransferable getTransferable(Map<String, Object> rawVariables) {
		// Used by the table when a row drag starts, so drop targets receive a
		// UserAccountTransferable.
		return new UserAccountTransferable(rawVariables);
	}

	public void sendSetUserStatus(final User user, final UserStatus status) {
		// The request is sent asynchronously through the request module. The request id is scoped
		// to the current core server, no success notice is shown, a fixed English text is used on
		// error, and a translated text is used when permission is denied.
		final SetUserStatusRequest request = new SetUserStatusRequest(currentUser, user, status);
		CoreServerRequestClientModule requestModule = rootUI.getModule(CoreServerRequestClientModule.class);
		requestModule.asyncRequest(new PermissibleUIRequest() {
			@Override
			public String getRequestId() {
				return "com.evleren.panel.server.core.action-" + rootUI.getCurrentCoreServer().getId();
			}

			@Override
			public Request getRequest() {
				return request;
			}

			@Override
			public boolean notifyOnSuccess() {
				return false;
			}

			@Override
			public String getSuccessMessage() {
				return "";
			}

			@Override
			public String getErrorMessage() {
				return "Failed to set user status";
			}

			@Override
			public String getPermissionDeniedMessage() {
				return rootUI.__(I18N_KEY_PERMISSION_DENIED);
			}
		});
	}

	/**
	 * Suppresses item-set-change notifications while the view is initializing, so a batch of
	 * additions sends no per-item notifications. Every added item id is also recorded in allItems,
	 * and an id is removed from allItems only when the superclass removal succeeds.
	 */
	private class UserContainer extends HierarchicalContainer {

		private static final long serialVersionUID = 7250636210043166042L;

		private final Map<Object, Item> allItems = new HashMap<Object, Item>();

		@Override
		protected void fireItemSetChange() {
			if (initializing) {
				return;
			}
			super.fireItemSetChange();
		}

		@Override
		public Item addItem(Object itemId) {
			Item result = super.addItem(itemId);
			allItems.put(itemId, result);
			return result;
		}

		@Override
		public boolean removeItem(Object itemId) {
			if (super.removeItem(itemId)) {
				allItems.remove(itemId);
				return true;
			}
			return false;
		}
	}

	/**
	 * Escapes text for the HTML tooltip built in updateStatus. Null yields the empty string. For
	 * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A user passes only if every filter accepts it. An empty set accepts every user.
	 */
	private static boolean doesUserPassFilters(User user, Set<UserAccountFilter> userAccountFilters) {
		for (UserAccountFilter filter : userAccountFilters) {
			if (!filter.passFilter(user)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An account passes only if every filter accepts it. An empty set accepts every account.
	 */
	private static boolean doesUserAccountPassFilters(XUserAccount userAccount, Set<UserAccountFilter> userAccountFilters) {
		for (UserAccountFilter filter : userAccountFilters) {
			if (!filter.passFilter(userAccount)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Registered on the current user in attach and removed in detach when not moving.
	 */
	private class CurrentUserLicenseListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			filterUsers();
		}
	}

	/**
	 * For a user row, this generator returns the user's state layout, which holds the login
	 * indicator and the call-state label. For a conversation row, it returns that conversation's
	 * call-state label. Any other item type gets an empty string.
	 */
	private class StateColumnGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = -7560847123502550615L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			Object returnObj = "";
			if (itemId instanceof User) {
				UserPresenter userPresenter = userPresenters.get(itemId);
				// The getter must run before the update calls. The update methods read the view
				// fields directly and return early while those fields are still null.
				returnObj = userPresenter.getView().getStateLayout();
				userPresenter.updateUserLoginStatus();
				userPresenter.updateCallState();
			} else if (itemId instanceof XAccountConversation) {
				XAccountConversation conv = (XAccountConversation) itemId;
				// A conversation row finds its presenter through its account's user, then asks
				// that user presenter for the conversation's own presenter.
				UserPresenter userPresenter = userPresenters.get(conv.getUserAccount().getUser());
				ConversationPresenter convPresenter = userPresenter.getConversationPresenter(conv);
				returnObj = convPresenter.getView().getCallStateLabel();
				convPresenter.update();
			}
			return returnObj;
		}
	}

	/**
	 * Only user rows get a name button, and conversation rows leave this cell empty. Both display
	 * name and status are refreshed here because the name button carries the status icon and
	 * tooltip.
	 */
	private class DisplayNameColumnGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = -1691253920629556604L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			if (itemId instanceof User) {
				UserPresenter userPresenter = userPresenters.get(itemId);
				TablePopupButton nameButton = userPresenter.getView().getNameButton();
				userPresenter.updateDisplayName();
				userPresenter.updateStatus();
				return nameButton;
			}
			return "";
		}
	}

	/**
	 * Shows the status caption button on user rows only. It is refreshed by the same updateStatus
	 * call that drives the name button's icon.
	 */
	private class StatusColumnGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = -3401939593349408994L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			if (itemId instanceof User) {
				UserPresenter userPresenter = userPresenters.get(itemId);
				TablePopupButton statusNameButton = userPresenter.getView().getStatusNameButton();
				userPresenter.updateStatus();
				return statusNameButton;
			}
			return "";
		}
	}

	/**
	 * User rows get the account drop-down menu. Conversation rows get a plain label naming the
	 * account the conversation belongs to.
	 */
	private class AccountColumnGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = -365355085710709124L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			Object returnObj = "";
			if (itemId instanceof User) {
				UserPresenter userPresenter = userPresenters.get(itemId);
				returnObj = userPresenter.getView().getAccountButton();
				userPresenter.updateAccountState();
			} else if (itemId instanceof XAccountConversation) {
				XAccountConversation conv = (XAccountConversation) itemId;
				UserPresenter userPresenter = userPresenters.get(conv.getUserAccount().getUser());
				ConversationPresenter convPresenter = userPresenter.getConversationPresenter(conv);
				returnObj = convPresenter.getView().getAccountLabel();
				convPresenter.update();
			}
			return returnObj;
		}
	}

	/**
	 * User rows show the talking-to text of the user's top conversation. Conversation rows show
	 * their own conversation's talking-to text.
	 */
	private class TalkingToColumnGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = -2639492558119557253L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			Object returnObj = "";
			if (itemId instanceof User) {
				UserPresenter userPresenter = userPresenters.get(itemId);
				returnObj = userPresenter.getView().getTalkingToLabel();
				userPresenter.updateCallState();
			} else if (itemId instanceof XAccountConversation) {
				XAccountConversation conv = (XAccountConversation) itemId;
				UserPresenter userPresenter = userPresenters.get(conv.getUserAccount().getUser());
				ConversationPresenter convPresenter = userPresenter.getConversationPresenter(conv);
				returnObj = convPresenter.getView().getTalkingToLabel();
				convPresenter.update();
			}
			return returnObj;
		}
	}

	/**
	 * User rows show a timer only while a top conversation exists. Conversation rows always show a
	 * timer for their own conversation.
	 */
	private class TalkTimeColumnGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 2416654707610199985L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			Object returnObj = "";
			if (itemId instanceof User) {
				UserPresenter userPresenter = userPresenters.get(itemId);
				returnObj = userPresenter.getView().getTalkTimeLayout();
				userPresenter.updateCallState();
			} else if (itemId instanceof XAccountConversation) {
				XAccountConversation conv = (XAccountConversation) itemId;
				UserPresenter userPresenter = userPresenters.get(conv.getUserAccount().getUser());
				ConversationPresenter convPresenter = userPresenter.getConversationPresenter(conv);
				returnObj = convPresenter.getView().getTalkTimeLayout();
				convPresenter.update();
			}
			return returnObj;
		}
	}

	/**
	 * User rows get the combined user, account and top-conversation actions. Conversation rows get
	 * only that conversation's actions.
	 */
	private class ActionColumnGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = -2916491534421128509L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			Object returnObj = "";
			if (itemId instanceof User) {
				UserPresenter userPresenter = userPresenters.get(itemId);
				returnObj = userPresenter.getView().getActionLayout();
				userPresenter.updateAccountState();
			} else if (itemId instanceof XAccountConversation) {
				XAccountConversation conv = (XAccountConversation) itemId;
				UserPresenter userPresenter = userPresenters.get(conv.getUserAccount().getUser());
				ConversationPresenter convPresenter = userPresenter.getConversationPresenter(conv);
				returnObj = convPresenter.getView().getActionLayout();
				convPresenter.update();
			}
			return returnObj;
		}
	}

	/**
	 * A user row passes when the user passes every filter and at least one of its accounts does. A
	 * conversation row passes only when both the current user and the conversation's user are full
	 * and the conversation's account passes every filter.
	 */
	private class UserItemFilter implements Container.Filter {

		private static final long serialVersionUID = -6377572812634292541L;

		/**
		 * This is the same set instance held by the view, so later changes to that set change this
		 * filter's results without rebuilding it.
		 */
		private final Set<UserAccountFilter> userAccountFilters;

		public UserItemFilter(Set<UserAccountFilter> userAccountFilters) {
			this.userAccountFilters = userAccountFilters;
		}

		@Override
		public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
			if (itemId instanceof User) {
				User user = (User) itemId;
				UserPresenter userPresenter = userPresenters.get(user);
				if (doesUserPassFilters(user, userAccountFilters) && userPresenter.hasVisibleAccounts()) {
					return true;
				}
				return false;
			} else if (itemId instanceof XAccountConversation) {
				XAccountConversation conv = (XAccountConversation) itemId;
				User user = conv.getUserAccount().getUser();
				// The conversations are only visible when the current user can see the user the conversation belongs to as well
				if (currentUser.isFull() && user.isFull() && doesUserAccountPassFilters(conv.getUserAccount(), userAccountFilters)) {
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public boolean appliesToProperty(Object propertyId) {
			// Returning true makes any property change re-evaluate this filter.
			return true;
		}
	}

	/**
	 * Two users are compared with the widget's comparator, and two conversations by their natural
	 * order. Mixed pairs, a user against a conversation, compare as equal.
	 */
	private class UserItemSorter implements ItemSorter {

		private static final long serialVersionUID = -1234893431394744454L;

		private final Comparator<User> userComparator;

		public UserItemSorter(Comparator<User> userComparator) {
			this.userComparator = userComparator;
		}

		/**
		 * Sort properties passed in by the table are ignored, so the order depends only on the
		 * comparator.
		 */
		@Override
		public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {
		}

		@Override
		public int compare(Object itemId1, Object itemId2) {
			if (itemId1 instanceof User && itemId2 instanceof User) {
				User user1 = (User) itemId1;
				User user2 = (User) itemId2;
				return userComparator.compare(user1, user2);
			} else if (itemId1 instanceof XAccountConversation && itemId2 instanceof XAccountConversation) {
				XAccountConversation conv1 = (XAccountConversation) itemId1;
				XAccountConversation conv2 = (XAccountConversation) itemId2;
				return conv1.compareTo(conv2);
			}
			return 0;
		}

	}

	/**
	 * Lazily builds each cell component for one user row. A detach listener nulls the field when
	 * the table drops that component, so the next cell generation builds a fresh one and the
	 * presenter skips updates for cells not on screen. The source check keeps a detaching older
	 * instance from clearing a newer one.
	 */
	private class UserRowView {
		private final UserPresenter presenter;
		private Label userLoginLabel;
		private Label callStateLabel;
		private TablePopupButton nameButton;
		private TablePopupButton statusNameButton;
		private AccountPopupButton accountButton;
		private Label talkingToLabel;
		private CssLayout stateLayout;
		private CssLayout talkTimeLayout;
		private CssLayout actionLayout;

		public UserRowView(UserPresenter presenter) {
			this.presenter = presenter;
		}

		public Label getUserLoginLabel() {
			if (userLoginLabel == null) {
				userLoginLabel = new Label();
				userLoginLabel.addStyleName("list-view-login-status");
				userLoginLabel.setHeight("16px");
				userLoginLabel.setWidth("4px");
				userLoginLabel.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = 699215688275342648L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == userLoginLabel) {
							userLoginLabel = null;
						}
					}
				});
			}
			return userLoginLabel;
		}

		public Label getCallStateLabel() {
			if (callStateLabel == null) {
				callStateLabel = new Label();
				callStateLabel.setWidth("16px");
				callStateLabel.setHeight("16px");
				callStateLabel.addStyleName("list-view-call-status");
				callStateLabel.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = 117559876688945867L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == callStateLabel) {
							callStateLabel = null;
						}
					}
				});
			}
			return callStateLabel;
		}

		public TablePopupButton getNameButton() {
			if (nameButton == null) {
				nameButton = new StatusPopupButton(presenter.getUser());
				nameButton.setWidth("100%");
				nameButton.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = -3680392436985771694L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == nameButton) {
							nameButton = null;
						}
					}
				});
			}
			return nameButton;
		}

		public TablePopupButton getStatusNameButton() {
			if (statusNameButton == null) {
				statusNameButton = new StatusPopupButton(presenter.getUser());
				statusNameButton.setWidth("100%");
				statusNameButton.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = -2100545883180040537L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == statusNameButton) {
							statusNameButton = null;
						}
					}
				});
			}
			return statusNameButton;
		}

		public AccountPopupButton getAccountButton() {
			if (accountButton == null) {
				accountButton = new AccountPopupButton(presenter);
				accountButton.setWidth("100%");
				accountButton.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = 7228674138464230797L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == accountButton) {
							accountButton = null;
						}
					}
				});
			}
			return accountButton;
		}

		public Label getTalkingToLabel() {
			if (talkingToLabel == null) {
				talkingToLabel = new Label();
				talkingToLabel.setWidth("100%");
				talkingToLabel.addStyleName("talking-to-label");
				talkingToLabel.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = 2867250625083249032L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == talkingToLabel) {
							talkingToLabel = null;
						}
					}
				});
			}
			return talkingToLabel;
		}

		/**
		 * The login and call-state labels are added through their getters, so those fields are
		 * populated as well. When the layout detaches, its children detach with it, and all three
		 * fields are cleared.
		 */
		public CssLayout getStateLayout() {
			if (stateLayout == null) {
				stateLayout = new CssLayout();
				stateLayout.addStyleName("state-layout");
				stateLayout.setSizeUndefined();
				stateLayout.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = 9026696384803769627L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == stateLayout) {
							stateLayout = null;
						}
					}
				});
				stateLayout.addComponent(getUserLoginLabel());
				stateLayout.addComponent(getCallStateLabel());
			}
			return stateLayout;
		}

		public CssLayout getTalkTimeLayout() {
			if (talkTimeLayout == null) {
				talkTimeLayout = new CssLayout();
				talkTimeLayout.setWidth("100%");
				talkTimeLayout.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = -23776709214767612L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == talkTimeLayout) {
							talkTimeLayout = null;
						}
					}
				});
			}
			return talkTimeLayout;
		}

		public CssLayout getActionLayout() {
			if (actionLayout == null) {
				actionLayout = new CssLayout();
				actionLayout.addStyleName("action-layout");
				actionLayout.setSizeUndefined();
				actionLayout.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = 1976741457518735856L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == actionLayout) {
							actionLayout = null;
						}
					}
				});
			}
			return actionLayout;
		}

		/**
		 * True when no cell of this row is currently shown. update then schedules nothing.
		 */
		public boolean isEmpty() {
			if (userLoginLabel == null
					&& callStateLabel == null
					&& nameButton == null
					&& statusNameButton == null
					&& accountButton == null
					&& talkingToLabel == null
					&& stateLayout == null
					&& talkTimeLayout == null
					&& actionLayout == null) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Same lazy, detach-cleared caching as UserRowView, holding the five cells a conversation row
	 * shows.
	 */
	private class ConversationRowView {
		private Label callStateLabel;
		private Label accountLabel;
		private Label talkingToLabel;
		private CssLayout talkTimeLayout;
		private CssLayout actionLayout;

		public Label getCallStateLabel() {
			if (callStateLabel == null) {
				callStateLabel = new Label();
				callStateLabel.setWidth("16px");
				callStateLabel.setHeight("16px");
				callStateLabel.addStyleName("list-view-call-status");
				callStateLabel.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = -2810724859623668382L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == callStateLabel) {
							callStateLabel = null;
						}
					}
				});
			}
			return callStateLabel;
		}

		public Label getAccountLabel() {
			if (accountLabel == null) {
				accountLabel = new Label();
				accountLabel.setWidth("100%");
				accountLabel.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = 8203814804282341725L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == accountLabel) {
							accountLabel = null;
						}
					}
				});
			}
			return accountLabel;
		}

		public Label getTalkingToLabel() {
			if (talkingToLabel == null) {
				talkingToLabel = new Label();
				talkingToLabel.setWidth("100%");
				talkingToLabel.addStyleName("talking-to-label");
				talkingToLabel.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = -2789578246722610342L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == talkingToLabel) {
							talkingToLabel = null;
						}
					}
				});
			}
			return talkingToLabel;
		}

		public CssLayout getTalkTimeLayout() {
			if (talkTimeLayout == null) {
				talkTimeLayout = new CssLayout();
				talkTimeLayout.setWidth("100%");
				talkTimeLayout.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = -2462169368340688575L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == talkTimeLayout) {
							talkTimeLayout = null;
						}
					}
				});
			}
			return talkTimeLayout;
		}

		public CssLayout getActionLayout() {
			if (actionLayout == null) {
				actionLayout = new CssLayout();
				actionLayout.setWidth("100%");
				actionLayout.addDetachListener(new ClientConnector.DetachListener() {
					private static final long serialVersionUID = 1565334832438295381L;

					@Override
					public void detach(ClientConnector.DetachEvent event) {
						if (event.getSource() == actionLayout) {
							actionLayout = null;
						}
					}
				});
			}
			return actionLayout;
		}

		/**
		 * True when none of the conversation's cells are shown. ConversationPresenter.update then
		 * schedules nothing.
		 */
		public boolean isEmpty() {
			if (callStateLabel == null
					&& accountLabel == null
					&& talkingToLabel == null
					&& talkTimeLayout == null
					&& actionLayout == null) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Turns header clicks on sortable columns into widget sort requests rather than sorting here.
	 * The current sort column passes the table's ascending flag to setSortDirection. Another
	 * mapped column is set as the sort type with true.
	 */
	private class TableHeaderClickListener implements Table.HeaderClickListener {

		private static final long serialVersionUID = 4319344136130157259L;

		@Override
		public void headerClick(Table.HeaderClickEvent event) {
			String propertyId = (String) event.getPropertyId();
			// Columns without a sort type, such as account or actions, map to null and are
			// ignored.
			String userSorterId = sortTypeIdsToPropertyIds.getKey(propertyId);
			if (userSorterId != null) {
				boolean samePropertyId = propertyId.equals(getSortContainerPropertyId());
				if (samePropertyId) {
					widget.setSortDirection(isSortAscending());
				} else {
					widget.setSortType(userSorterId, true);
				}
			}
		}
	}

	/**
	 * Only user rows react to clicks, and only when both the current user and the row's user are
	 * full. The click then reaches the selected or default account through the presenter.
	 */
	private class TableClickListener implements ItemClickEvent.ItemClickListener {

		private static final long serialVersionUID = 1637400015920766394L;

		@Override
		public void itemClick(ItemClickEvent event) {
			if (event.getItemId() instanceof User) {
				User user = (User) event.getItemId();
				UserPresenter userPresenter = userPresenters.get(user);
				if (userPresenter != null) {
					if (currentUser.isFull() && user.isFull()) {
						userPresenter.handleClick(event);
					}
				}
			}
		}
	}

	/**
	 * Accepts drops only onto user rows, and only onto the middle of a row because of
	 * TableDropCriterion. The dropped data is wrapped as an ObjectDropEvent and delivered to the
	 * row's selected or default account.
	 */
	private class TableDropHandler implements DropHandler {
		private static final long serialVersionUID = -3821343445525884632L;

		@Override
		public void drop(DragAndDropEvent event) {
			AbstractSelect.AbstractSelectTargetDetails details = (AbstractSelect.AbstractSelectTargetDetails) event.getTargetDetails();
			Object dropOnItem = details.getItemIdOver();
			Object object = Utilities.getDataFromDragAndDropEvent(event);
			if (dropOnItem == null) {
				return;
			}
			if (!(dropOnItem instanceof User)) {
				return;
			}
			UserPresenter dropPresenter = userPresenters.get(dropOnItem);
			if (dropPresenter == null) {
				logger.error("Failed to locate user presenter for drop event");
				return;
			}
			// Both the current user and the target user must be full, otherwise the drop is
			// silently ignored.
			if (currentUser.isFull() && dropPresenter.getUser().isFull()) {
				UserComponent.ObjectDropEvent dropEvent = new UserComponent.ObjectDropEvent(event, ListUserDashboardView.this, object, null);
				dropPresenter.handleDrop(dropEvent);
			}
		}

		@Override
		public AcceptCriterion getAcceptCriterion() {
			return new TableDropCriterion();
		}

	}

	/**
	 * Replaces the item id with what the dragged row represents, so drop targets receive a domain
	 * drag object rather than the table item.
	 */
	private class UserAccountTransferable extends TableTransferable {

		private static final long serialVersionUID = 1L;

		protected UserAccountTransferable(Map<String, Object> rawVariables) {
			super(ListUserDashboardView.this, rawVariables);
		}

		@Override
		public Object getItemId() {
			Object tableDragObject = getData("itemId");
			Object dragObject = null;
			User dragUser = null;
			// A user row yields its presenter's drag object: the top conversation first, then the
			// selected account, then the default account. A conversation row yields that
			// conversation's own drag object.
			if (tableDragObject instanceof User) {
				UserPresenter userPresenter = userPresenters.get(tableDragObject);
				dragObject = userPresenter.getDragObject();
				dragUser = userPresenter.getUser();
			} else if (tableDragObject instanceof XAccountConversation) {
				XAccountConversation conv = (XAccountConversation) tableDragObject;
				UserPresenter userPresenter = userPresenters.get(conv.getUserAccount().getUser());
				dragObject = userPresenter.getConversationPresenter(conv).getDragObject();
				dragUser = userPresenter.getUser();
			}
			// Override the drag object to the user if the current user can't view the user
			if (dragUser != null && (!currentUser.isFull() || !dragUser.isFull())) {
				dragObject = dragUser;
			}
			return dragObject;
		}

	}

	/**
	 * Tracks one user's accounts and conversations through the watcher superclass and keeps that
	 * user's row cells in step with them. Model reads happen on the calling thread, and component
	 * changes are applied through rootUI.access.
	 */
	private class UserPresenter extends UserAccountStateWatcher {

		private final UserRowView view;
		/**
		 * Last login style applied, kept so it can be removed before the next one. The empty start
		 * value has no style to remove.
		 */
		private String currentLoginStyle;
		/**
		 * Styles currently on the call-state label. They are replaced wholesale on each update so
		 * stale styles are removed exactly.
		 */
		private Set<String> currentUserStyles;
		/**
		 * Account chosen in the account menu. Null means the user's default account is used.
		 */
		private XUserAccount selectedUserAccount;
		/**
		 * True while a delayed refresh is queued, so further update calls are dropped until it
		 * runs.
		 */
		private boolean updateRunning;
		/**
		 * First conversation after natural-order sorting among accounts that pass the filters. It
		 * is recomputed by calculateTopConversation before each use.
		 */
		private XAccountConversation topConv;
		/**
		 * True when any account passing the filters reports itself available.
		 */
		private boolean available;
		/**
		 * Conversation presenters for this user's conversations, keyed by conversation. Entries
		 * are added and removed together with the matching child rows.
		 */
		private final Map<XAccountConversation, ConversationPresenter> convPresenters;
		/**
		 * Cleared around the watcher's init and destroy so each account added or removed there
		 * does not re-filter the whole table.
		 */
		private boolean filterAccount;

		public UserPresenter(BundleContext bundleContext, ClientRootUI rootUI, User user) {
			super(bundleContext, rootUI, user);
			this.view = new UserRowView(this);
			this.currentLoginStyle = "";
			this.currentUserStyles = new CopyOnWriteArraySet<String>();
			this.selectedUserAccount = null;
			this.updateRunning = false;
			this.available = false;
			this.convPresenters = new HashMap<XAccountConversation, ConversationPresenter>();
			this.filterAccount = true;
		}

		@Override
		public void init() throws InvalidSyntaxException {
			// Disable account filtering while the user account watcher initializes
			this.filterAccount = false;
			super.init();
			this.filterAccount = true;

			// After the watcher is set up, the presenter also listens for this user's status,
			// license and login changes and the current user's license changes.
			user.addPropertyChangeListener("userStatus", this);
			user.addPropertyChangeListener("full", this);
			user.addCollectionChangeListener("userLogin", this);

			currentUser.addPropertyChangeListener("full", this);
		}

		@Override
		public void destroy() {
			// Disable account filtering while the user account watcher destroys
			this.filterAccount = false;
			super.destroy();
			this.filterAccount = true;

			// Mirrors init, removing each listener init registered.
			user.removePropertyChangeListener("userStatus", this);
			user.removePropertyChangeListener("full", this);
			user.removeCollectionChangeListener("userLogin", this);

			currentUser.removePropertyChangeListener("full", this);
		}

		/**
		 * Priority: top conversation, then selected account, then default account. It returns null
		 * when none of them exist.
		 */
		public Object getDragObject() {
			if (topConv != null) {
				return topConv.getDragObject();
			}
			if (selectedUserAccount != null) {
				return selectedUserAccount.getDragObject();
			}
			if (getDefaultUserAccount() != null) {
				return getDefaultUserAccount().getDragObject();
			}
			return null;
		}

		public void handleDrop(UserComponent.ObjectDropEvent event) {
			if (selectedUserAccount != null) {
				selectedUserAccount.onDrop(event);
			} else if (getDefaultUserAccount() != null) {
				getDefaultUserAccount().onDrop(event);
			}
		}

		public void handleClick(MouseEvents.ClickEvent clickEvent) {
			if (selectedUserAccount != null) {
				selectedUserAccount.onClick(clickEvent);
			} else if (getDefaultUserAccount() != null) {
				getDefaultUserAccount().onClick(clickEvent);
			}
		}

		/**
		 * A null account comes from the menu's first entry, the user-name item. That item has no
		 * account mapping, so the drop goes to the default account.
		 */
		public void handleDropOnAccount(UserComponent.ObjectDropEvent event, XUserAccount account) {
			if (account != null) {
				account.onDrop(event);
			} else if (getDefaultUserAccount() != null) {
				getDefaultUserAccount().onDrop(event);
			}
		}

		public UserRowView getView() {
			return view;
		}

		public ConversationPresenter getConversationPresenter(XAccountConversation conv) {
			return convPresenters.get(conv);
		}

		public void setSelectedUserAccount(XUserAccount userAccount) {
			selectedUserAccount = userAccount;
			updateAccountState();
		}

		/**
		 * A user without accounts has no visible accounts, so its row is hidden whenever a
		 * UserItemFilter is installed.
		 */
		public boolean hasVisibleAccounts() {
			// Determine if there are any accounts in this user visible
			for (XUserAccount account : getUserAccounts()) {
				if (doesUserAccountPassFilters(account, userAccountFilters)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Example: account A passes the filters and has two conversations, while account B fails
		 * them. Only A's conversations are sorted, and the first becomes topConv. available is
		 * true if A is available, and an empty list leaves topConv null.
		 */
		private void calculateTopConversation() {
			boolean available = false;
			List<XAccountConversation> conversationList = new ArrayList<XAccountConversation>();
			for (XUserAccount userAccount : getUserAccounts()) {
				if (doesUserAccountPassFilters(userAccount, userAccountFilters)) {
					conversationList.addAll(userAccount.getAccountConversations());
					if (userAccount.isAvailable()) {
						available = true;
					}
				}
			}
			this.available = available;
			if (conversationList.isEmpty()) {
				topConv = null;
			} else {
				Collections.sort(conversationList);
				topConv = conversationList.get(0);
			}
		}

		/**
		 * Coalesces bursts of changes. Example: five events within 100 ms schedule one task, and
		 * the other four find updateRunning true and return. The single task refreshes every shown
		 * cell from the state at run time.
		 */
		public void update() {
			// Batch row updates that arrive in quick succession into one delayed update
			if (!updateRunning && !view.isEmpty()) {
				updateRunning = true;
				delayExecutor.schedule(new Runnable() {
					@Override
					public void run() {
						// The flag is cleared before refreshing, so a change arriving during the
						// refresh schedules another pass.
						updateRunning = false;
						updateUserLoginStatus();
						updateCallState();
						updateStatus();
						updateDisplayName();
						updateAccountState();
					}
				}, ROW_UPDATE_DELAY, TimeUnit.MILLISECONDS);
			}
		}

		/**
		 * Called after the filters change. It falls back to the default account if the selected
		 * one is now filtered out, and always refreshes the account cell.
		 */
		public void filterSelectedAccount() {
			if (selectedUserAccount != null && !doesUserAccountPassFilters(selectedUserAccount, userAccountFilters)) {
				selectedUserAccount = null;
			}
			updateAccountState();
		}
		public void updateUserLoginStatus() {
			// When the row is removed we null away the cached UI elements
			final Label userLoginLabel = view.userLoginLabel;
			if (userLoginLabel == null) {
				return;
			}
			// Logged in requires both users to be full and at least one login on the user.
			final boolean loggedIn = user.isFull() && currentUser.isFull() && user.getUserLogins().size() > 0;
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					userLoginLabel.removeStyleName(currentLoginStyle);
					currentLoginStyle = loggedIn ? "list-view-logged-in" : "list-view-logged-out";
					userLoginLabel.addStyleName(currentLoginStyle);
				}
			});
		}

		public void updateCallState() {
			// When the row is removed we null away the cached UI elements
			final Label callStateLabel = view.callStateLabel;
			final Label talkingToLabel = view.talkingToLabel;
			final CssLayout talkTimeLayout = view.talkTimeLayout;
			if (callStateLabel == null
					&& talkingToLabel == null
					&& talkTimeLayout == null) {
				return;
			}
			// We must re-calculate the top conversation first to be sure it is the most current
			calculateTopConversation();
			// Licensed and full user?
			final boolean displayFull = user.isFull() && currentUser.isFull();
			// Available if user is licensed and full and the account is available for the user
			final boolean available = displayFull && this.available;
			// Top conversation to display, null if not licensed
			final XAccountConversation topConv = displayFull ? this.topConv : null;
			final String displayName = topConv != null ? topConv.getDisplayName() : "";
			// -1 is only a placeholder here, because the timer is added only when a top
			// conversation exists.
			final long startTime = topConv != null ? topConv.getConversationStartTime() : -1;
			// Calculate the list of style names to add to the call status label
			final Set<String> newStyles = new CopyOnWriteArraySet<String>();
			if (topConv != null) {
				newStyles.addAll(topConv.getStyles());
			} else {
				// Without a top conversation, the label shows one of two colours: "none" if an
				// account is available, otherwise "unregistered". An unlicensed row always lands
				// on "unregistered" because available is forced false.
				newStyles.add(available ? "user-status-color-none" : "user-status-color-unregistered");
			}
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					if (callStateLabel != null) {
						// Remove old style names and add new style names
						for (String style : currentUserStyles) {
							callStateLabel.removeStyleName(style);
						}
						for (String style : newStyles) {
							callStateLabel.addStyleName(style);
						}
						// The new set is remembered so the next update removes exactly these
						// styles.
						currentUserStyles = newStyles;
					}
					if (talkingToLabel != null) {
						if (displayFull) {
							talkingToLabel.setValue(displayName);
						} else {
							// The unlicensed text depends on which side lacks the license: the
							// first key is shown when the current user is full, so the shown user
							// is not.
							talkingToLabel.setValue(currentUser.isFull() ?
									rootUI.__(I18N_KEY_UNLICENSED) :
									rootUI.__(I18N_KEY_UNLICENSED_2));
						}
					}
					if (talkTimeLayout != null) {
						// The timer is rebuilt on every refresh, so it always starts from the
						// current top conversation's start time.
						talkTimeLayout.removeAllComponents();
						if (topConv != null) {
							TimerLabel timerLabel = new TimerLabel();
							talkTimeLayout.addComponent(timerLabel);
							timerLabel.setStartTime(startTime);
						}
					}
				}
			});
		}

		public void updateStatus() {
			// When the row is removed we null away the cached UI elements
			final TablePopupButton nameButton = view.nameButton;
			final TablePopupButton statusNameButton = view.statusNameButton;
			if (nameButton == null
					&& statusNameButton == null) {
				return;
			}
			String imageName = null;
			String description = null;
			final boolean licensed = user.isFull() && currentUser.isFull();
			if (licensed) {
				UserStatus userStatus = user.getUserStatus();
				// The note variant is used when the status has a note or a return time. Example:
				// type "away" with a note gives images/user_status_away_note.png.
				boolean showNote = !userStatus.getNote().equals("") || userStatus.getReturnTime() != -1;
				imageName = "images/user_status_" + userStatus.getType() + (showNote ? "_note" : "") + ".png";
				if (showNote) {
					description = "<div class=\"user-status-tooltip\"><div class=\"status-header\"><img class=\"status-header-image\" src=\"/client/VAADIN/themes/isymphony/images/user_status_"
							+ user.getUserStatus().getType() + ".png\">" + "<div class=\"status-header-text\">"
							+ escapeHtml(ClientUtils.getTranslatedUserStatusName(rootUI, user)) + "</div>" + "</div>";
					if (!userStatus.getNote().equals("")) {
						// The note is escaped before newlines become line breaks, so the inserted
						// break tags survive while any markup in the note is shown as text.
						description += "<p>" + escapeHtml(userStatus.getNote()).replace("\n", "<br />") + "</p>";
					}
					if (userStatus.getReturnTime() != -1) {
						description += rootUI.__(I18N_KEY_RETURNING)
								+ ":&nbsp;<span class=\"return_time\">"
								+ DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, rootUI.getRequest().getLocale())
										.format(new Date(userStatus.getReturnTime())) + "<span>";
					}
					description += "<div/>";
				}
			}
			final String fImageName = imageName;
			final String fDescription = description;
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					if (nameButton != null) {
						// An unlicensed row gets no icon and no tooltip, and its status caption is
						// empty.
						nameButton.setIcon(fImageName != null ? new ThemeResource(fImageName) : null);
						nameButton.setDescription(fDescription);
						if (licensed) {
							nameButton.removeStyleName("unlicensed");
						} else {
							nameButton.addStyleName("unlicensed");
						}
					}
					if (statusNameButton != null) {
						statusNameButton.setCaption(fImageName != null ?
								ClientUtils.getTranslatedUserStatusName(rootUI, user) :
									"");
						statusNameButton.setDescription(fDescription);
						if (licensed) {
							statusNameButton.removeStyleName("unlicensed");
						} else {
							statusNameButton.addStyleName("unlicensed");
						}
					}
				}
			});
		}

		public void updateDisplayName() {
			// When the row is removed we null away the cached UI elements
			final TablePopupButton nameButton = view.nameButton;
			if (nameButton == null) {
				return;
			}
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					nameButton.setCaption(user.getDisplayedName());
				}
			});
		}

		/**
		 * Builds the account button caption, the account menu and the action buttons for the row.
		 */
		public void updateAccountState() {
			// When the row is removed we null away the cached UI elements
			final AccountPopupButton accountButton = view.accountButton;
			final CssLayout actionLayout = view.actionLayout;
			if (accountButton == null
					&& actionLayout == null) {
				return;
			}
			calculateTopConversation();
			final List<XUserAction> accountActions = new ArrayList<XUserAction>();
			final List<XUserAccount> accounts = new ArrayList<XUserAccount>();
			String displayName = "";
			boolean licensed = user.isFull() && currentUser.isFull();
			if (licensed) {
				// Add all actions for this user
				accountActions.addAll(getUserActions());
				// If selected user account is null use the default account for the user
				boolean isDefault = selectedUserAccount == null;
				XUserAccount account = isDefault ? getDefaultUserAccount() : selectedUserAccount;
				if (account != null) {
					String type = isDefault ? rootUI.__(I18N_KEY_USER_LABEL) : account.getDisplayType();
					displayName = account.getShortDisplayName() + " <" + type + ">";
					// Add all user account actions for this user account
					accountActions.addAll(account.getUserAccountActions());
				}
				// If there is a top conversation the add conversation actions
				if (topConv != null) {
					// Actions are collected in order (user, then account, then top conversation)
					// and then sorted by their natural order, so the collection order does not fix
					// the display order.
					accountActions.addAll(topConv.getAccountConversationActions());
				}
				// If current user can view the user add all of the accounts that are visible
				if (currentUser.isFull() && user.isFull()) {
					// Get list of accounts for all accounts that pass the account filters
					for (XUserAccount userAccount : getUserAccounts()) {
						if (doesUserAccountPassFilters(userAccount, userAccountFilters)) {
							accounts.add(userAccount);
						}
					}
				}
				// Sort the accounts and actions
				Collections.sort(accountActions);
				Collections.sort(accounts);
			}
			final String fDisplayName = displayName;
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					if (accountButton != null) {
						accountButton.setCaption(fDisplayName);
						// The menu is cleared together with its item-to-account map before
						// rebuilding. Unlicensed rows end with an empty caption, an empty menu and
						// no actions.
						accountButton.clearAccounts();
						if (licensed) {
							// The first menu entry is the user itself and has no account mapping.
							// Clicking it selects null, which returns the row to the default
							// account.
							accountButton.addMenuItem(user.getDisplayedName(), rootUI.__(I18N_KEY_USER_LABEL));
						}
						for (XUserAccount userAccount : accounts) {
							accountButton.addUserAccount(userAccount);
						}
						if (licensed) {
							accountButton.removeStyleName("unlicensed");
						} else {
							accountButton.addStyleName("unlicensed");
						}
					}
					if (actionLayout != null) {
						actionLayout.removeAllComponents();
						for (XUserAction action : accountActions) {
							actionLayout.addComponent(new ActionButton(action));
						}
					}
				}
			});

		}

		@Override
		protected void userAccountStateChanged() {
			update();
		}

		@Override
		protected void addUserAccount(XUserAccount account) {
			super.addUserAccount(account);
			// A size of one right after adding means this is the first account, so the user row
			// may now pass hasVisibleAccounts. This is skipped during init because filterAccount
			// is false then.
			if (filterAccount && getUserAccounts().size() == 1) {
				// We may be adding the first showable account to this user
				filterUsers();
			}
		}

		@Override
		protected void removeUserAccount(XUserAccount account) {
			// The selection is cleared before the superclass removes the account, and clearing it
			// also refreshes the account cell.
			if (account == selectedUserAccount) {
				setSelectedUserAccount(null);
			}
			super.removeUserAccount(account);
			// With no accounts left, the user can no longer pass hasVisibleAccounts, so the table
			// is re-filtered.
			if (filterAccount && getUserAccounts().isEmpty()) {
				// We may be removing the last showable account from this user
				filterUsers();
			}
		}

		@Override
		protected void addAccountConversation(final XAccountConversation conv) {
			super.addAccountConversation(conv);
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					ConversationPresenter presenter = new ConversationPresenter(conv);
					// The presenter is registered before the row is added, so the generators find
					// it. The user is marked expandable and the conversation is marked as a leaf
					// before it is parented.
					convPresenters.put(conv, presenter);
					data.addItem(conv);
					setChildrenAllowed(user, true);
					setChildrenAllowed(conv, false);
					data.setParent(conv, user);
				}
			});
		}

		@Override
		protected void removeAccountConversation(final XAccountConversation conv) {
			super.removeAccountConversation(conv);
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					data.removeItem(conv);
					// The user's expand control is turned off once its last conversation row is
					// gone.
					if (!hasChildren(user)) {
						setChildrenAllowed(user, false);
					}
					convPresenters.remove(conv);
				}
			});
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// After the watcher's handling, changes raised by a conversation or one of its actions
			// are forwarded to that conversation's presenter.
			super.collectionChange(event);
			ConversationPresenter convPresenter = null;
			if (event.getSource() instanceof XAccountConversation) {
				XAccountConversation conv = (XAccountConversation) event.getSource();
				convPresenter = convPresenters.get(conv);
			} else if (event.getSource() instanceof XAccountConversationAction) {
				XAccountConversationAction action = (XAccountConversationAction) event.getSource();
				convPresenter = convPresenters.get(action.getAccountConversation());
			}
			if (convPresenter != null) {
				convPresenter.update();
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Conversation changes go to their presenter, as in collectionChange.
			super.propertyChange(event);
			ConversationPresenter convPresenter = null;
			if (event.getSource() instanceof XAccountConversation) {
				XAccountConversation conv = (XAccountConversation) event.getSource();
				convPresenter = convPresenters.get(conv);
			} else if (event.getSource() instanceof XAccountConversationAction) {
				XAccountConversationAction action = (XAccountConversationAction) event.getSource();
				convPresenter = convPresenters.get(action.getAccountConversation());
			} else if (event.getSource() instanceof User) {
				if ("full".equals(event.getPropertyName())) {
					User user = (User) event.getSource();
					// The current user's "full" changes also arrive here, but this check lets only
					// the presenter's own user re-filter. The view-level license listener handles
					// the current user.
					if (this.user == user) {
						filterUsers();
					}
				}
			}
			if (convPresenter != null) {
				convPresenter.update();
			}
		}
	}

	/**
	 * Keeps one conversation row's cells in step with its conversation, with the same delayed
	 * batching as UserPresenter.update.
	 */
	private class ConversationPresenter {

		private final XAccountConversation conversation;
		private final ConversationRowView view;
		/**
		 * Styles currently on the call-state label, replaced wholesale on each update.
		 */
		private Set<String> currentConvStyles;
		private Boolean updateRunning;

		public ConversationPresenter(XAccountConversation conversation) {
			this.view = new ConversationRowView();
			this.currentConvStyles = new CopyOnWriteArraySet<String>();
			this.updateRunning = false;
			this.conversation = conversation;
		}

		public ConversationRowView getView() {
			return view;
		}

		/**
		 * The flag drops repeat calls until the queued refresh starts, and nothing is queued while
		 * no cell of the row is shown.
		 */
		public void update() {
			// Batch row updates that arrive in quick succession into one delayed update
			if (!updateRunning && !view.isEmpty()) {
				updateRunning = true;
				delayExecutor.schedule(new Runnable() {
					@Override
					public void run() {
						updateRunning = false;
						updateConversation();
					}
				}, ROW_UPDATE_DELAY, TimeUnit.MILLISECONDS);
			}
		}

		public Object getDragObject() {
			return conversation.getDragObject();
		}

		/**
		 * Unlike the user presenter, every model read happens inside the access task. Only the
		 * snapshot of which cells exist is taken on the calling thread.
		 */
		public void updateConversation() {
			final Label callStateLabel = view.callStateLabel;
			final Label accountLabel = view.accountLabel;
			final Label talkingToLabel = view.talkingToLabel;
			final CssLayout talkTimeLayout = view.talkTimeLayout;
			final CssLayout actionLayout = view.actionLayout;
			if (callStateLabel == null
					&& accountLabel == null
					&& talkingToLabel == null
					&& talkTimeLayout == null
					&& actionLayout == null) {
				return;
			}
			// Calculate the list of style names to add to the call status label
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					final Set<String> newStyles = conversation.getStyles();
					if (callStateLabel != null) {
						// Remove old style names and add new style names
						for (String style : currentConvStyles) {
							callStateLabel.removeStyleName(style);
						}
						for (String style : newStyles) {
							callStateLabel.addStyleName(style);
						}
						currentConvStyles = newStyles;
					}
					if (accountLabel != null) {
						XUserAccount account = conversation.getUserAccount();
						// Example: short name "Desk" and type "Phone" give "Desk <Phone>".
						String accountDisplayName = account.getShortDisplayName() + " <" + account.getDisplayType() + ">";
						accountLabel.setValue(accountDisplayName);
					}
					if (talkingToLabel != null) {
						talkingToLabel.setValue(conversation.getDisplayName());
					}
					if (talkTimeLayout != null) {
						talkTimeLayout.removeAllComponents();
						TimerLabel timerLabel = new TimerLabel();
						talkTimeLayout.addComponent(timerLabel);
						timerLabel.setStartTime(conversation.getConversationStartTime());
					}
					if (actionLayout != null) {
						actionLayout.removeAllComponents();
						for (XUserAction action : conversation.getAccountConversationActions()) {
							actionLayout.addComponent(new ActionButton(action));
						}
					}
				}
			});
		}
	}

	/**
	 * An overlay wrapper whose content is a layout holding an optional icon followed by an
	 * optional caption. A single click builds the popup from the subclass and shows it, and a null
	 * popup keeps the overlay hidden.
	 */
	private abstract class TablePopupButton
			extends OverlayWrapper
			implements LayoutEvents.LayoutClickListener {

		private static final long serialVersionUID = 3484817572946377384L;

		final CssLayout mainLayout = new CssLayout();
		private Image iconImage;
		private Label captionLabel;

		public TablePopupButton() {
			setHideOnClick(true);
			addStyleName("list-view-popup-button");
			setAlign(Alignment.BOTTOM_LEFT);
			setOverlayAlign(Alignment.TOP_LEFT);
			mainLayout.setWidth("100%");
			mainLayout.addStyleName("list-view-popup-button-content");
			mainLayout.addLayoutClickListener(this);
			setContent(mainLayout);
		}

		/**
		 * Null removes the current image. Otherwise the image is created once and reused. It is
		 * inserted at index 0 so it precedes the caption whichever is set first.
		 */
		public void setIcon(Resource icon) {
			if (iconImage != null) {
				if (icon != null) {
					iconImage.setSource(icon);
				} else {
					mainLayout.removeComponent(iconImage);
					iconImage = null;
				}
			} else {
				if (icon != null) {
					iconImage = new Image(null, icon);
					iconImage.addStyleName("list-view-popup-button-icon");
					iconImage.setSizeUndefined();
					mainLayout.addComponent(iconImage, 0);
				}
			}
		}

		/**
		 * Null removes the caption label, while an empty string keeps an empty label in place.
		 */
		public void setCaption(String caption) {
			if (captionLabel != null) {
				if (caption != null) {
					captionLabel.setValue(caption);
				} else {
					mainLayout.removeComponent(captionLabel);
					captionLabel = null;
				}
			} else {
				if (caption != null) {
					captionLabel = new Label(caption);
					captionLabel.addStyleName("list-view-popup-button-caption");
					captionLabel.setSizeUndefined();
					mainLayout.addComponent(captionLabel);
				}
			}
		}

		protected abstract Component getPopupComponent();

		@Override
		public void layoutClick(LayoutEvents.LayoutClickEvent event) {
			// Double clicks are ignored, so only single clicks open the popup.
			if (!event.isDoubleClick()) {
				open();
			}
		}

		public void open() {
			// The popup component is rebuilt on every open, so it reflects the current statuses
			// and permissions.
			Component comp = getPopupComponent();
			if (comp != null) {
				comp.addStyleName("popup-component");
			}
			setOverlay(comp);
			setOverlayVisible(comp != null);
		}
	}

	/**
	 * Opens the set-status menu for one user, guarded by the licenses, the presence license
	 * property and the setStatus permission.
	 */
	private class StatusPopupButton extends TablePopupButton {

		private static final long serialVersionUID = -7651117129853147566L;

		private final User user;
		private final PermissionsClientModule permissionsModule;

		public StatusPopupButton(User user) {
			super();
			this.permissionsModule = rootUI.getModule(PermissionsClientModule.class);
			this.user = user;
		}

		@Override
		public void open() {
			// Don't show the popup until both the current user and the user are licensed
			if (!currentUser.isFull() || !(user.isFull())) {
				return;
			}
			{
				LicenseInfo licenseInfo = rootUI.getModule(BaseModelClientModule.class).getCoreLicenseModel().getLicenseInfo();
				if (licenseInfo == null) {
					return;
				}
				String property = licenseInfo.getModuleLicenseProperty("core", "presence");
				// parseBoolean ignores case, so "TRUE" enables the menu while "yes" or a missing
				// property does not.
				if (property == null || !Boolean.parseBoolean(property)) {
					return;
				}
			}
			// Check that the current user has permission to set user status
			if (!permissionsModule.can("setStatus", user)) {
				return;
			}
			// Open up the menu
			super.open();
		}

		@Override
		protected Component getPopupComponent() {

			VerticalLayout menuLayout = new VerticalLayout();
			menuLayout.addStyleName("menu-content");
			menuLayout.setHeight(null);
			menuLayout.setWidth("150px");
			menuLayout.setMargin(true);
			menuLayout.setSpacing(false);

			List<UserStatus> sortedUserStatuses = new ArrayList<UserStatus>(
					rootUI.getModule(BaseModelClientModule.class)
					.getCoreModel()
					.getUserStatuses()
					.values());
			// Statuses are sorted by name. User-created statuses are skipped in the loop, so the
			// menu lists only predefined ones.
			Collections.sort(sortedUserStatuses, new UserStatusComparator());

			// For each predefined User Status, add a row in the view menu to set the status for this user.
			for (final UserStatus status : sortedUserStatuses) {
				if (status.isUserCreated()) {
					continue;
				}
				boolean showNote = !status.getNote().equals("") || status.getReturnTime() != -1;
				Resource iconResource = new ThemeResource("images/user_status_" + status.getType() + (showNote ? "_note" : "") + ".png");
				final HorizontalLayout item = generateStatusItem(iconResource, ClientUtils.getTranslatedUserStatusName(rootUI, status));
				menuLayout.addComponent(item);

				// Set this status for the user when the item is clicked
				item.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
					private static final long serialVersionUID = 3074811791809964999L;

					@Override
					public void layoutClick(LayoutEvents.LayoutClickEvent event) {
						// The overlay is hidden before the request is sent, so the menu closes
						// even if the request fails.
						setOverlayVisible(false);
						sendSetUserStatus(user, status);
					}
				});
			}

			// Set up custom status pane
			if (permissionsModule.can("setCustomStatus", user)) {
				{
					final HorizontalLayout item = generateStatusItem(null, rootUI.__(I18N_KEY_CUSTOM_STATUS));
					menuLayout.addComponent(item);
					// Open the custom status dialog when the item is clicked
					item.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
						private static final long serialVersionUID = 3035238373707757193L;

						@Override
						public void layoutClick(LayoutEvents.LayoutClickEvent event) {
							setOverlayVisible(false);
							rootUI.addWindow(new UserStatusNoteDialog(rootUI, user));
						}
					});
				}
			}

			return menuLayout;
		}

		/**
		 * The icon is fixed at 16 px and the label takes the remaining width. The custom-status
		 * entry passes a null resource and gets an empty icon cell.
		 */
		private HorizontalLayout generateStatusItem(Resource iconResource, String name) {
			HorizontalLayout item = new HorizontalLayout();
			item.setWidth("100%");
			item.setHeight(null);
			item.addStyleName("menu-item");
			item.setMargin(true);
			item.setSpacing(true);
			Embedded icon = new Embedded();
			icon.setWidth("16px");
			icon.setHeight("16px");
			icon.addStyleName("menu-item-icon");
			icon.setSource(iconResource);
			item.addComponent(icon);
			Label nameLabel = new Label(name);
			nameLabel.setWidth("100%");
			nameLabel.setHeight(null);
			nameLabel.addStyleName("menu-item-label");
			item.addComponent(nameLabel);
			item.setExpandRatio(nameLabel, 1.0f);
			return item;
		}
	}

	/**
	 * A drop-down menu listing the user's accounts, with a map from menu items back to accounts.
	 * Picking an item changes the presenter's selected account, and dropping an object of any
	 * class on an item sends it to that account.
	 */
	private class AccountPopupButton
			extends DropDownMenu
			implements DropDownMenu.MenuItemClickListener, DropDownMenu.ObjectDropListener {

		private static final long serialVersionUID = 8227012674212542311L;

		private final UserPresenter userPresenter;
		private final Map<DropDownMenuItem, XUserAccount> accountMenuItems = new HashMap<DropDownMenuItem, XUserAccount>();

		public AccountPopupButton(UserPresenter userPresenter) {
			this.userPresenter = userPresenter;
			addStyleName("list-view-account-popup-button");
			addMenuItemClickListener(this);
			addObjectDropListener(this);
			setAcceptedDropClasses(new Class<?>[] { Object.class });
		}

		/**
		 * The map and the menu items are cleared together, so no old item stays mapped to an
		 * account.
		 */
		public void clearAccounts() {
			accountMenuItems.clear();
			removeAllMenuItems();
		}

		public void addUserAccount(XUserAccount account) {
			DropDownMenuItem item = addMenuItem(account.getDisplayName(), account.getDisplayType());
			accountMenuItems.put(item, account);
			for (String style : account.getStyles()) {
				item.addStyle(style);
			}
		}

		@Override
		public void click(MouseEvents.ClickEvent event) {
			DropDownMenu.MenuItemClickEvent menuItemClickEvent = (DropDownMenu.MenuItemClickEvent) event;
			// A click on the user-name entry maps to null, which selects the default account.
			if (menuItemClickEvent.getItem() != null) {
				XUserAccount account = accountMenuItems.get(menuItemClickEvent.getItem());
				userPresenter.setSelectedUserAccount(account);
			}
		}

		@Override
		public void onDrop(DropDownMenu.ObjectDropEvent event) {
			// A drop outside any item is ignored. On the user-name entry, the account is null and
			// the drop goes to the default account.
			if (event.getDropItem() != null) {
				XUserAccount account = accountMenuItems.get(event.getDropItem());
				UserComponent.ObjectDropEvent proxyEvent = new UserComponent.ObjectDropEvent(
						event.getEvent(), event.getComponent(), event.getDropObject(), null);
				userPresenter.handleDropOnAccount(proxyEvent, account);
			}
		}
	}

	/**
	 * Checked on the server for each drag over the table. Only a drop on the middle of a row is
	 * accepted, so the top and bottom edges are rejected.
	 */
	private static class TableDropCriterion extends ServerSideCriterion {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean accept(DragAndDropEvent dragEvent) {
			AbstractSelect.AbstractSelectTargetDetails target = (AbstractSelect.AbstractSelectTargetDetails) dragEvent.getTargetDetails();
			if (target.getDropLocation() == VerticalDropLocation.MIDDLE) {
				return true;
			}
			return false;
		}
	};

	/**
	 * A small link-style button for one action, wrapped so it can also receive drops of any object
	 * class. Clicks are converted into mouse click events for the action, and drops are passed to
	 * the action's onDrop.
	 */
	private static class ActionButton extends DragAndDropComponent {

		private static final long serialVersionUID = 3873141669588333548L;

		private final XUserAction action;
		private final Button actionButton;

		public ActionButton(final XUserAction action) {
			super(new Class<?>[] { Object.class }, null);
			this.action = action;

			setSizeUndefined();
			addStyleName("action-button-wrapper");
			actionButton = new Button(action.getIcon());
			actionButton.setDescription(action.getToolTip());
			actionButton.addStyleName("link");
			actionButton.addStyleName("action-button");
			actionButton.setWidth("20px");
			actionButton.setHeight("20px");
			setCompositionRoot(actionButton);
			actionButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = -1101669465123895246L;
				@Override
				public void buttonClick(Button.ClickEvent event) {
					action.onClick(Utilities.convertButtonClickEventToMouseClickEvent(event));
				}
			});
			for (String style : action.getStyles()) {
				actionButton.addStyleName(style);
			}
		}

		@Override
		public AcceptCriterion getAcceptCriterion() {
			return new ActionButtonDropCriterion();
		}

		@Override
		protected void handleDrop(DragAndDropEvent event, Object object) {
			UserComponent.ObjectDropEvent objDropEvent = new UserComponent.ObjectDropEvent(event, actionButton, object, null);
			action.onDrop(objDropEvent);
		}

	}

	/**
	 * Accepts only drops on the horizontal centre and vertical middle of the action button.
	 */
	private static class ActionButtonDropCriterion extends ServerSideCriterion {

		private static final long serialVersionUID = -8710004704935162199L;

		@Override
		public boolean accept(DragAndDropEvent dragEvent) {
			DragAndDropWrapper.WrapperTargetDetails target = (DragAndDropWrapper.WrapperTargetDetails) dragEvent.getTargetDetails();
			if (target.getHorizontalDropLocation() == HorizontalDropLocation.CENTER
					&& target.getVerticalDropLocation() == VerticalDropLocation.MIDDLE) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Orders statuses by name using String.compareTo, which is case-sensitive. Example: "Zed"
	 * sorts before "away" because uppercase letters come first.
	 */
	private class UserStatusComparator implements Comparator<UserStatus> {
		@Override
		public int compare(UserStatus o1, UserStatus o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}

}
