/*
 * Renders one user as a draggable Vaadin dashboard card showing licence state, presence status,
 * login border, user accounts, active conversations and action buttons. attach() opens two OSGi
 * service trackers; each matching component factory yields a provider instance built with the app
 * and user. Account providers feed accounts, accounts feed conversations and account actions, and
 * action providers feed actions. Inner listener classes turn property and collection change events
 * into update methods. Those methods compute values on the calling thread and push UI changes
 * through app.access runnables. detach() undoes the trackers and listeners unless the moving flag
 * is set.
 */
package com.evleren.panel.client.module.dashboard.ui;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientCore;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.XDefaultUserAccountProvider;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.account.XUserAccountProvider;
import com.evleren.panel.client.account.conversation.XAccountConversation;
import com.evleren.panel.client.account.conversation.XAccountConversationAction;
import com.evleren.panel.client.account.filter.UserAccountFilter;
import com.evleren.panel.client.user.action.XUserAction;
import com.evleren.panel.client.user.action.XUserActionProvider;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.core.request.SetUserStatusRequest;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.BidirectionalMap;
import com.evleren.panel.vaadin.shared.ui.UserAccountPopupItem;
import com.evleren.panel.vaadin.shared.ui.UserButtonItem;
import com.evleren.panel.vaadin.shared.ui.UserComponentItem;
import com.evleren.panel.vaadin.ui.UserComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.contextmenu.ContextMenu;

/**
 * The fields below record what has already been pushed into the UserComponent base, such as
 * styles, the status object and the selection. Later updates diff against them or undo them, so
 * each field must be changed together with the matching base call.
 */
public class UserOverviewWidget extends UserComponent {

	/**
	 * This text is used when the viewing user (app.getCurrentUser()) is not full. The key is the
	 * class name plus ".UnlicensedText2".
	 */
	private static final String UNLICENSED_TEXT2_I18NKEY = new StringBuilder(UserOverviewWidget.class.getName())
			.append(".").append("UnlicensedText2").toString();

	/**
	 * This text is used when the viewing user is full. The key is the class name plus
	 * ".UnlicensedText".
	 */
	private static final String UNLICENSED_TEXT_I18NKEY = new StringBuilder(UserOverviewWidget.class.getName())
			.append(".").append("UnlicensedText").toString();

	/**
	 * Type label shown on the popup item that stands for the user itself rather than one of their
	 * accounts.
	 */
	private static final String USER_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_UserLabel";

	/**
	 * Label of the last status menu entry, which opens UserStatusNoteDialog instead of sending a
	 * status.
	 */
	private static final String NOTE_RETURN_TIME_LABEL = "com_evleren_panel_client_module_dashboard_ui_StatusButton_NoteReturnTimeLabel";

	/**
	 * Text placed before the formatted return time in the status tool tip.
	 */
	private static final String RETURNING_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_ReturningLabel";

	private static final long serialVersionUID = -1195401982109304885L;

	/**
	 * The factory returned from addingService becomes the tracked object, so the tracker later
	 * calls removedService for the same reference, and the instance created for it is disposed
	 * there.
	 */
	private class UserAccountProviderServiceCustomizer
			implements ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {

		@Override
		public ComponentFactory addingService(ServiceReference<ComponentFactory> reference) {
			return addUserAccountProviderServiceReference(reference);
		}

		/**
		 * Property changes on a tracked factory are ignored; the provider instance created at add
		 * time is kept.
		 */
		@Override
		public void modifiedService(ServiceReference<ComponentFactory> reference, ComponentFactory service) {
		}

		@Override
		public void removedService(ServiceReference<ComponentFactory> reference, ComponentFactory service) {
			removeUserAccountProviderServiceReference(reference);
		}
	}

	/**
	 * Same pattern as the account customizer, but for user action provider factories.
	 */
	private class UserActionProviderServiceCustomizer
			implements ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {

		@Override
		public ComponentFactory addingService(ServiceReference<ComponentFactory> reference) {
			return addUserActionProviderServiceReference(reference);
		}

		@Override
		public void modifiedService(ServiceReference<ComponentFactory> reference, ComponentFactory service) {
		}

		@Override
		public void removedService(ServiceReference<ComponentFactory> reference, ComponentFactory service) {
			removeUserActionProviderServiceReference(reference);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(UserOverviewWidget.class);

	private final ClientRootUI app;

	/**
	 * When true, attach and detach only call their super methods and keep every tracker, listener
	 * and provider. Set it through setMoving.
	 */
	private boolean moving = false;

	private User user;

	/**
	 * The last login border style added. updateLoginStyle removes it before adding the next one.
	 * It is null until the first call.
	 */
	private String currentLoginBorderStyle;

	/**
	 * Popup item created in the constructor for the user itself. Clicking it clears the account
	 * selection instead of selecting an account.
	 */
	private UserAccountPopupItem defaultUserAccountItem;

	/**
	 * The only provider accepted as the default one. A second default provider is rejected in
	 * addUserAccountProvider.
	 */
	private XDefaultUserAccountProvider defaultUserAccountProvider;

	/**
	 * While selectedUserAccount is null, this account supplies the drag object, double-click and
	 * drop handling, and its account actions.
	 */
	private XUserAccount defaultUserAccount;

	/**
	 * The status object that userStatusListener is registered on for type, name, note and
	 * returnTime. It is kept so the listener can be moved when the user's status object changes.
	 */
	private UserStatus currentUserStatus;

	/**
	 * Null means no account is selected and the default account is in effect. See
	 * setSelectedUserAccount for the listener rule tied to this.
	 */
	private XUserAccount selectedUserAccount;

	private XAccountConversation selectedAccountConversation;

	/**
	 * Filters applied by addUserAccount and filterUserAccounts. An empty set lets every account
	 * through.
	 */
	private Set<UserAccountFilter> currentUserAccountFilters = new HashSet<UserAccountFilter>();

	/**
	 * Widget styles last applied by updateUserStyles. The field is replaced as a whole and
	 * compared for equality to skip redundant updates.
	 */
	private Set<String> currentUserStyles = new CopyOnWriteArraySet<String>();

	/**
	 * Maps each tracked factory reference to the component instance created from it. Removal can
	 * then dispose that instance and unget the service.
	 */
	private Map<ServiceReference<ComponentFactory>, ComponentInstance> userAccountProviderComponentInstances = new BPConcurrentHashMap<ServiceReference<ComponentFactory>, ComponentInstance>();

	private Set<XUserAccountProvider> userAccountProviders = new CopyOnWriteArraySet<XUserAccountProvider>();

	private Map<ServiceReference<ComponentFactory>, ComponentInstance> userActionProviderComponentInstances = new BPConcurrentHashMap<ServiceReference<ComponentFactory>, ComponentInstance>();

	private Set<XUserActionProvider> userActionProviders = new CopyOnWriteArraySet<XUserActionProvider>();

	/**
	 * Two-way mapping, so account events can find their popup item (getValue) and item clicks and
	 * drops can find their account (getKey).
	 */
	private BidirectionalMap<XUserAccount, UserAccountPopupItem> userAccounts = new BidirectionalMap<XUserAccount, UserAccountPopupItem>();

	/**
	 * Two-way mapping between actions and their button items, used the same way as userAccounts.
	 */
	private BidirectionalMap<XUserAction, UserButtonItem> userActions = new BidirectionalMap<XUserAction, UserButtonItem>();

	/**
	 * Newest first, because addActiveAccountConversation inserts at index 0. The switcher steps
	 * through this order, and removal falls back to its first entry.
	 */
	private List<XAccountConversation> activeAccountConversations = new CopyOnWriteArrayList<XAccountConversation>();

	private ServiceTracker<ComponentFactory, ComponentFactory> userAccountProviderServiceTracker;

	private ServiceTracker<ComponentFactory, ComponentFactory> userActionProviderServiceTracker;

	/**
	 * Each listener is one shared instance held in a field, so the same object passed to
	 * add*Listener can later be passed to remove*Listener.
	 */
	private UserStatusListener userStatusListener = new UserStatusListener();

	private UserDisplayNameListener userDisplayNameListener = new UserDisplayNameListener();

	private UserLoginListener userLoginListener = new UserLoginListener();

	private UserLicensedListener userLicensedListener = new UserLicensedListener();

	private UserAccountProviderListener userAccountProviderListener = new UserAccountProviderListener();

	private UserActionProviderListener userActionProviderListener = new UserActionProviderListener();

	private UserAccountListener userAccountListener = new UserAccountListener();

	private UserActionListener userActionListener = new UserActionListener();

	private SelectedUserAccountListener selectedUserAccountListener = new SelectedUserAccountListener();

	private SelectedAccountConversationListener selectedAccountConversationListener = new SelectedAccountConversationListener();

	private ConversationWeightListener conversationWeightListener = new ConversationWeightListener();

	public UserOverviewWidget(ClientRootUI app, User user) {
		this.app = app;
		this.user = user;

		// The unlicensed text depends on the viewing user's full flag, not on the shown user's
		// flag. updateLicensed applies the same choice again later.
		setUnlicensedText(
				app.getCurrentUser().isFull() ? app.getLanguage().get(UNLICENSED_TEXT_I18NKEY)
						: app.getLanguage().get(UNLICENSED_TEXT2_I18NKEY));
		setWidth("200px");
		setHeight(null);

		// The card can be dragged, and Object.class as the accepted class lets drops of any type
		// through to the listener below.
		setDragMode(DragMode.DRAG);
		setAcceptedDropClasses(new Class<?>[] { Object.class });
		addObjectDropListener(new ObjectDropListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void onDrop(ObjectDropEvent event) {
				// A drop on a button or account item goes to the action or account that owns it. A
				// drop on the card itself goes to the selected account, else the default account,
				// and is ignored if both are null.
				UserComponentItem item = event.getDropItem();
				if (item != null) {
					if (item instanceof UserButtonItem) {
						userActions.getKey((UserButtonItem) item).onDrop(event);
					} else if (item instanceof UserAccountPopupItem) {
						userAccounts.getKey((UserAccountPopupItem) item).onDrop(event);
					}
				} else {
					if (selectedUserAccount != null) {
						selectedUserAccount.onDrop(event);
					} else if (defaultUserAccount != null) {
						defaultUserAccount.onDrop(event);
					}
				}
			}
		});
		// A double click is delegated the same way as a drop on the card: selected account first,
		// then default account, otherwise nothing.
		addUserComponentDoubleClickListener(new UserComponentDoubleClickListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void click(MouseEvents.ClickEvent event) {
				if (selectedUserAccount != null) {
					selectedUserAccount.onClick(event);
				} else if (defaultUserAccount != null) {
					defaultUserAccount.onClick(event);
				}
			}
		});
		addStatusIconClickListener(new StatusIconClickListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void click(MouseEvents.ClickEvent event) {
				openStatusContextMenu(event);
			}
		});
		addUserAccountPopupItemClickListener(new UserAccountPopupItemClickListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void click(MouseEvents.ClickEvent event) {
				// Clicking the default item calls setSelectedUserAccount(null). Any other popup
				// item is mapped back to its account and selected.
				UserComponentItemClickEvent itemClickEvent = (UserComponentItemClickEvent) event;
				if (itemClickEvent.getItem().equals(defaultUserAccountItem)) {
					setSelectedUserAccount(null);
				} else {
					setSelectedUserAccount(
							userAccounts.getKey((UserAccountPopupItem) itemClickEvent.getItem()));
				}
			}
		});
		addConvSwitcherClickListener(new ConvSwitcherClickListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void click(MouseEvents.ClickEvent event) {
				ConvSwitcherClickEvent convEvent = (ConvSwitcherClickEvent) event;
				// The up button moves to the previous conversation and the other button to the
				// next one. Both wrap around, see nextAccountConversation.
				if (convEvent.isUpButton()) {
					previousAccountConversation();
				} else {
					nextAccountConversation();
				}
			}
		});
		addUserButtonItemClickListener(new UserButtonItemClickListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void click(MouseEvents.ClickEvent event) {
				UserButtonItem item = ((UserButtonItemClickEvent) event).getItem();
				// The clicked button is looked up through userActions and the click is forwarded
				// to its action.
				userActions.getKey(item).onClick(event);
			}
		});

		// The default item is created last in the constructor. It shows the user's displayed name
		// with USER_LABEL as its type text.
		defaultUserAccountItem = addUserAccountPopupItem(user.getDisplayedName(),
				app.getLanguage().get(USER_LABEL));
	}

	@Override
	public void attach() {
		super.attach();

		// When moving, the state kept by the matching detach is still in place, so re-registering
		// would double every listener and tracker.
		if (moving) {
			return;
		}

		// Matches component factories whose component.factory property equals this provider
		// interface name. Opening the tracker calls addingService for already registered
		// factories, so providers and their accounts arrive inside open().
		String filter = "(component.factory=com.evleren.panel.client.account.XUserAccountProvider)";
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		try {
			Filter filterObj = bundleContext.createFilter(filter);
			userAccountProviderServiceTracker = new ServiceTracker<ComponentFactory, ComponentFactory>(
					bundleContext, filterObj, new UserAccountProviderServiceCustomizer());
			userAccountProviderServiceTracker.open();
		} catch (InvalidSyntaxException e) {
			// On a filter syntax error the tracker is not created, and detach skips closing it
			// because of its null check.
			logger.error("Failed to create service tracker for user account providers", e);
		}
		filter = "(component.factory=com.evleren.panel.client.user.action.XUserActionProvider)";
		try {
			Filter filterObj = bundleContext.createFilter(filter);
			userActionProviderServiceTracker = new ServiceTracker<ComponentFactory, ComponentFactory>(
					bundleContext, filterObj, new UserActionProviderServiceCustomizer());
			userActionProviderServiceTracker.open();
		} catch (InvalidSyntaxException e) {
			logger.error("Failed to create service tracker for user action providers", e);
		}
		// Resetting to no selection registers selectedUserAccountListener on every account the
		// trackers just added and shows the default account's actions and drag object.
		setSelectedUserAccount(null);

		// Initial painting. updateLicensed also runs updateUserStyles and updateLoginStyle, and
		// passing the current conversation again redraws the conversation area and switcher.
		updateLicensed();
		updateUserStatus();
		updateLoginStyle();
		updateUserStyles();
		setSelectedAccountConversation(selectedAccountConversation);

		// Licensed state needs both the shown user and the viewing user to be full, so the
		// listener watches the "full" property on both.
		user.addPropertyChangeListener("full", userLicensedListener);
		app.getCurrentUser().addPropertyChangeListener("full", userLicensedListener);

		user.addPropertyChangeListener("userStatus", userStatusListener);

		user.addCollectionChangeListener("userLogin", userLoginListener);

		// The display name parameter is looked up by its key. If it is missing, only userName
		// changes trigger updateUserDisplayName.
		UserParameter displayNameParameter = user.getParameters().get("key",
				"com.evleren." + "panel.user.param.displayName");
		if (displayNameParameter != null) {
			displayNameParameter.addPropertyChangeListener("value", userDisplayNameListener);
		} else {
			logger.warn("Failed to locate display name user parameter user:{}", user);
		}
		user.addPropertyChangeListener("userName", userDisplayNameListener);
	}

	@Override
	public void detach() {
		super.detach();

		// Skipped while moving so the widget can be re-attached without rebuilding its providers.
		if (moving) {
			return;
		}

		UserParameter displayNameParameter = user.getParameters().get("key",
				"com.evleren." + "panel.user.param.displayName");
		if (displayNameParameter != null) {
			displayNameParameter.removePropertyChangeListener("value", userDisplayNameListener);
		} else {
			logger.warn("Failed to locate display name user parameter user:{}", user);
		}
		user.removePropertyChangeListener("userName", userDisplayNameListener);

		user.removeCollectionChangeListener("userLogin", userLoginListener);

		user.removePropertyChangeListener("userStatus", userStatusListener);
		// The listener is also removed from the last status object, so that object stops calling
		// back into a detached widget.
		if (currentUserStatus != null) {
			currentUserStatus.removePropertyChangeListener("type", userStatusListener);
			currentUserStatus.removePropertyChangeListener("name", userStatusListener);
			currentUserStatus.removePropertyChangeListener("note", userStatusListener);
			currentUserStatus.removePropertyChangeListener("returnTime", userStatusListener);
		}

		user.removePropertyChangeListener("full", userLicensedListener);
		app.getCurrentUser().removePropertyChangeListener("full", userLicensedListener);

		// ServiceTracker.close calls removedService for each tracked factory, which disposes
		// instances and ungets services. The loops below then handle any references still in the
		// maps, and the containsKey guard makes repeated removal a no-op.
		if (userAccountProviderServiceTracker != null) {
			userAccountProviderServiceTracker.close();
			userAccountProviderServiceTracker = null;
		}
		if (userActionProviderServiceTracker != null) {
			userActionProviderServiceTracker.close();
			userActionProviderServiceTracker = null;
		}
		for (ServiceReference<ComponentFactory> serviceRef : userAccountProviderComponentInstances
				.keySet()) {
			removeUserAccountProviderServiceReference(serviceRef);
		}
		for (ServiceReference<ComponentFactory> serviceRef : userActionProviderComponentInstances
				.keySet()) {
			removeUserActionProviderServiceReference(serviceRef);
		}
		// Listeners are dropped from any account still held in userAccounts after the providers
		// are gone.
		for (XUserAccount account : userAccounts.keySet()) {
			account.removeCollectionChangeListener(userAccountListener);
			account.removePropertyChangeListener(userAccountListener);
		}
	}

	public User getUser() {
		return user;
	}

	/**
	 * Must be true across a detach and attach pair that should keep state, and false before a
	 * final detach. Otherwise trackers and listeners stay open.
	 */
	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	private void updateLicensed() {
		// The log shows only the shown user's flag. The result also depends on the viewing user.
		logger.debug("Updating licensed to {}", user.isFull());

		final String unlicensedText = app.getCurrentUser().isFull()
				? app.getLanguage().get(UNLICENSED_TEXT_I18NKEY)
				: app.getLanguage().get(UNLICENSED_TEXT2_I18NKEY);
		// Example: shown user full and viewing user not full gives isLicensed false with the TEXT2
		// text. Later updateUserStyles picks "user-status-color-none" and updateLoginStyle picks
		// the logged_out border.
		final boolean isLicensed = user.isFull() && app.getCurrentUser().isFull();
		// Values are computed here and captured in final locals, so the runnable passed to
		// app.access only applies them to the component.
		app.access(new Runnable() {

			@Override
			public void run() {
				setUnlicensedText(unlicensedText);
				setLicensed(isLicensed);
			}
		});

		// Both style computations read the same full flags, so they are redone after a licence
		// change.
		updateUserStyles();
		updateLoginStyle();
	}

	private void updateUserStyles() {
		logger.debug("Updating user styles");

		Set<String> newStyles = new CopyOnWriteArraySet<String>();

		// Conversation styles are used only when both users are full and at least one conversation
		// is active. Otherwise the colour reflects account availability: "none" if any account is
		// available (or if either user is not full), else "unregistered".
		if (activeAccountConversations.isEmpty() || !user.isFull()
				|| !app.getCurrentUser().isFull()) {
			if (user.isFull() && app.getCurrentUser().isFull()) {
				boolean available = false;
				for (XUserAccount account : userAccounts.keySet()) {
					if (account.isAvailable()) {
						available = true;
						break;
					}
				}

				newStyles.add(available ? "user-status-color-none"
						: "user-status-color-unregistered");
			} else {
				newStyles.add("user-status-color-none");
			}
		} else {
			// A sorted copy is used so the newest-first order of activeAccountConversations, which
			// the switcher relies on, is left untouched. The first conversation in natural order
			// supplies the styles.
			List<XAccountConversation> sortList = new ArrayList<XAccountConversation>(
					activeAccountConversations);
			Collections.sort(sortList);
			for (String style : sortList.get(0).getStyles()) {
				newStyles.add(style);
			}
		}

		// Returning early also skips the conversation redraw below when nothing changed.
		if (currentUserStyles.equals(newStyles)) {
			return;
		}

		// Example: current {user-status-color-none} and new {user-status-color-unregistered}. The
		// unregistered style is added, then none is removed because the new set lacks it.
		for (final String style : newStyles) {
			app.access(new Runnable() {

				@Override
				public void run() {
					addStyleName(style);
				}
			});
		}
		for (final String style : currentUserStyles) {
			if (newStyles.contains(style))
				continue;
			app.access(new Runnable() {

				@Override
				public void run() {
					removeStyleName(style);
				}
			});
		}

		// The set is swapped before the redraw so the next call diffs against what was just
		// applied.
		currentUserStyles = newStyles;

		// Redraws the conversation area, whose style when no conversation is selected also depends
		// on account availability.
		setSelectedAccountConversation(selectedAccountConversation);
	}

	private void updateLoginStyle() {
		if (currentLoginBorderStyle != null) {
			// The old name is copied to a local because the field is overwritten below before the
			// access runnable may run.
			final String oldBorderStyle = currentLoginBorderStyle;
			app.access(new Runnable() {

				@Override
				public void run() {
					removeStyleName(oldBorderStyle);
				}
			});
		}
		// Example: one entry in getUserLogins and both users full gives
		// "user-status-color-logged_in-border". No logins, or either user not full, gives
		// "user-status-color-logged_out-border".
		boolean hasLogins = !user.getUserLogins().values().isEmpty() && user.isFull()
				&& app.getCurrentUser().isFull();
		currentLoginBorderStyle = new StringBuilder("user-status-color-")
				.append(hasLogins ? "logged_in" : "logged_out").append("-border").toString();
		final String newBorderStyle = currentLoginBorderStyle;
		app.access(new Runnable() {

			@Override
			public void run() {
				addStyleName(newBorderStyle);
			}
		});
	}

	private void updateUserStatus() {
		logger.debug("Updating user status info");

		final UserStatus userStatus = user.getUserStatus();

		// Listeners move only when the status object itself changes. The null check covers the
		// first call after construction.
		if (!userStatus.equals(currentUserStatus) && currentUserStatus != null) {
			currentUserStatus.removePropertyChangeListener("type", userStatusListener);
			currentUserStatus.removePropertyChangeListener("name", userStatusListener);
			currentUserStatus.removePropertyChangeListener("note", userStatusListener);
			currentUserStatus.removePropertyChangeListener("returnTime", userStatusListener);
		}

		// A note counts when it is non-empty, and a return time counts when it is not -1, which
		// marks no return time. Either one switches to the "_note" icon and builds a tool tip.
		boolean showNote = !userStatus.getNote().equals("") || userStatus.getReturnTime() != -1L;
		// Example: a status of type T with a note gives "images/user_status_T_note.png", and
		// without note or return time "images/user_status_T.png".
		final String imageName = new StringBuilder("images/user_status_").append(userStatus.getType())
				.append(showNote ? "_note" : "").append(".png").toString();
		app.access(new Runnable() {

			@Override
			public void run() {
				setStatusIcon(new ThemeResource(imageName));

				// The name is read from the user again when the runnable runs and is shown in
				// brackets, e.g. "[Lunch]".
				setStatus(new StringBuilder("[").append(user.getUserStatus().getName()).append("]")
						.toString());
			}
		});

		// It stays null when there is no note and no return time, so the tool tip is cleared.
		String description = null;
		if (showNote) {
			description = new StringBuilder(
					"<div class=\"user-status-tooltip\"><div class=\"status-header\">")
							.append("<img class=\"status-header-image\" src=\"/client/VAADIN/themes/isymphony/images/user_status_")
							.append(user.getUserStatus().getType()).append(".png\">")
							.append("<div class=\"status-header-text\">")
							.append(escapeHtml(user.getUserStatus().getName())).append("</div>")
							.append("</div>")
							.toString();

			if (!userStatus.getNote().equals("")) {
				// Escaping comes before the newline replacement, so the inserted <br /> tags stay
				// markup. Example: "a<b\nc" becomes "a&lt;b<br />c".
				description = new StringBuilder(description).append("<p>")
						.append(escapeHtml(userStatus.getNote()).replace("\n", "<br />")).append("</p>")
						.toString();
			}
			// The return time is treated as milliseconds for Date and formatted with MEDIUM date
			// and time styles in the browser locale.
			if (userStatus.getReturnTime() != -1L) {
				description = new StringBuilder(description)
						.append(app.getLanguage().get(RETURNING_LABEL))
						.append(":&nbsp;<span class=\"return_time\">")
						.append(DateFormat
								.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
										app.getBrowserLocale())
								.format(new Date(userStatus.getReturnTime())))
						.append("<span>").toString();
			}
			description = new StringBuilder(description).append("<div/>").toString();
		}
		final String fdescription = description;
		app.access(new Runnable() {

			@Override
			public void run() {
				setUserStatusIconToolTip(fdescription);
			}
		});

		// Listeners are registered on the new status object, which becomes currentUserStatus so
		// the next change can detach from it.
		if (!user.getUserStatus().equals(currentUserStatus)) {
			currentUserStatus = user.getUserStatus();
			userStatus.addPropertyChangeListener("type", userStatusListener);
			userStatus.addPropertyChangeListener("name", userStatusListener);
			userStatus.addPropertyChangeListener("note", userStatusListener);
			userStatus.addPropertyChangeListener("returnTime", userStatusListener);
		}
	}

	// Escapes text that is placed into the HTML status tool tip
	private static String escapeHtml(String text) {
		// A null name or note yields null, which the StringBuilder appends as the text "null".
		if (text == null) {
			return null;
		}
		// "&" is replaced first so the entities made by the later replacements are not escaped
		// again. Example: "<" gives "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The previous selection is undone before the new one is applied. Rule kept: with no
	 * selection, selectedUserAccountListener is on every account in userAccounts; with a
	 * selection, only on the selected account. The shown actions are the selected account's, or
	 * the default account's when nothing is selected.
	 */
	private void setSelectedUserAccount(final XUserAccount userAccount) {
		logger.debug("Setting selected user account to {}", userAccount);

		app.access(new Runnable() {

			@Override
			public void run() {
				// The drag object is cleared first so the card never keeps the old account's drag
				// object while actions are swapped.
				setUserDragObject(null);
			}
		});

		if (selectedUserAccount != null) {
			selectedUserAccount.removePropertyChangeListener(selectedUserAccountListener);
			app.access(new Runnable() {

				@Override
				public void run() {
					setUsername(user.getDisplayedName());
				}
			});

			// Only the actions of the previously selected account are removed here. Actions from
			// action providers stay.
			for (XUserAction action : selectedUserAccount.getUserAccountActions()) {
				removeUserAction(action);
			}
		} else {
			if (defaultUserAccount != null) {
				for (XUserAction action : defaultUserAccount.getUserAccountActions()) {
					removeUserAction(action);
				}
			}
			// Leaving the no-selection state removes the listener from all accounts. It is then
			// added back only on the new selection below.
			for (XUserAccount account : userAccounts.keySet()) {
				account.removePropertyChangeListener(selectedUserAccountListener);
			}
		}

		selectedUserAccount = userAccount;

		if (userAccount != null) {
			app.access(new Runnable() {

				@Override
				public void run() {
					// Example: displayed name "User A" and short display name "101" give "User A
					// <101>". String.valueOf turns a null displayed name into "null".
					setUsername(new StringBuilder(String.valueOf(user.getDisplayedName())).append(" <")
							.append(userAccount.getShortDisplayName()).append(">").toString());
				}
			});

			for (XUserAction action : userAccount.getUserAccountActions()) {
				addUserAction(action);
			}

			app.access(new Runnable() {

				@Override
				public void run() {
					setUserDragObject(userAccount.getDragObject());
				}
			});

			selectedUserAccount.addPropertyChangeListener(selectedUserAccountListener);
		} else {
			// Returning to no selection puts the listener back on every account.
			// SelectedUserAccountListener then ignores events from any account but the selected
			// one.
			for (XUserAccount account : userAccounts.keySet()) {
				account.addPropertyChangeListener(selectedUserAccountListener);
			}
			app.access(new Runnable() {

				@Override
				public void run() {
					setUsername(user.getDisplayedName());
				}
			});
			if (defaultUserAccount != null) {
				final Object dragObject = defaultUserAccount.getDragObject();
				app.access(new Runnable() {

					@Override
					public void run() {
						setUserDragObject(dragObject);
					}
				});

				for (XUserAction action : defaultUserAccount.getUserAccountActions()) {
					addUserAction(action);
				}
			} else {
				app.access(new Runnable() {

					@Override
					public void run() {
						setUserDragObject(null);
					}
				});
			}
		}
	}

	/**
	 * Builds the card name the same way as setSelectedUserAccount and also renames the default
	 * popup item to the plain displayed name.
	 */
	private void updateUserDisplayName() {
		logger.debug("Update display name for selected user account {}", selectedUserAccount);
		String displayName = user.getDisplayedName();
		if (selectedUserAccount != null) {
			displayName = new StringBuilder(String.valueOf(displayName)).append(" <")
					.append(selectedUserAccount.getShortDisplayName()).append(">").toString();
		}
		final String fdisplayName = displayName;
		final UserAccountPopupItem item = defaultUserAccountItem;
		app.access(new Runnable() {

			@Override
			public void run() {
				setUsername(fdisplayName);
				item.setName(user.getDisplayedName());
			}
		});
	}

	/**
	 * Reached only from SelectedUserAccountListener after the event source equalled
	 * selectedUserAccount, so the field is non-null here.
	 */
	private void updateSelectedUserAccountDragObject() {
		logger.debug("Update drag object for selected user account {} to {}", selectedUserAccount,
				selectedUserAccount.getDragObject());
		final Object dragObject = selectedUserAccount.getDragObject();
		app.access(new Runnable() {

			@Override
			public void run() {
				setUserDragObject(dragObject);
			}
		});
	}

	private void setSelectedAccountConversation(final XAccountConversation accountConversation) {
		logger.debug("{}: Setting selected account conversation to {}", user.getUserName(),
				accountConversation);

		// The current conversation styles are copied before being queued for removal in separate
		// access calls.
		for (final String style : new HashSet<String>(getConvStyles())) {
			app.access(new Runnable() {

				@Override
				public void run() {
					removeConvStyle(style);
				}
			});
		}

		if (selectedAccountConversation != null) {
			// Listeners are removed from the old conversation before the field changes, which
			// keeps repeated calls with the same conversation from adding duplicates.
			selectedAccountConversation.removeCollectionChangeListener(selectedAccountConversationListener);
			selectedAccountConversation.removePropertyChangeListener(selectedAccountConversationListener);

			// Every action of type XAccountConversationAction is removed, not only those belonging
			// to the old conversation.
			for (XUserAction action : userActions.keySet()) {
				if (action instanceof XAccountConversationAction) {
					removeUserAction(action);
				}
			}
		} else {
			logger.debug("{}: Selected conversation was null already, can't do anything with it. ",
					user.getUserName());
		}

		selectedAccountConversation = accountConversation;

		if (accountConversation != null) {
			app.access(new Runnable() {

				@Override
				public void run() {
					for (String style : accountConversation.getStyles()) {
						addConvStyle(style);
					}
					setConvName(accountConversation.getDisplayName());
					// -1 means no start time and is passed through unchanged.
					if (accountConversation.getConversationStartTime() == -1L) {
						setConvStartTime(-1L);
					} else {
						setConvStartTime(accountConversation.getConversationStartTime());
					}
					setConvDragObject(accountConversation.getDragObject());
				}
			});

			// The new conversation's actions are added next to the account and provider actions
			// already shown.
			for (XUserAction action : accountConversation.getAccountConversationActions()) {
				addUserAction(action);
			}

			selectedAccountConversation.addCollectionChangeListener(selectedAccountConversationListener);
			selectedAccountConversation.addPropertyChangeListener(selectedAccountConversationListener);
		} else {
			app.access(new Runnable() {

				@Override
				public void run() {
					setConvDragObject(null);
					setConvName("");
					setConvStartTime(-1L);
				}
			});
			// With no conversation, the conversation area gets "user-status-color-none" if any
			// listed account is available, else "user-status-color-unregistered".
			boolean available = false;
			for (XUserAccount account : userAccounts.keySet()) {
				if (account.isAvailable()) {
					available = true;
					break;
				}
			}
			final boolean favaiable = available;
			app.access(new Runnable() {

				@Override
				public void run() {
					addConvStyle(favaiable ? "user-status-color-none"
							: "user-status-color-unregistered");
				}
			});
		}

		// The counter depends on the new selection's index, so it is refreshed last.
		updateConversationSwitcher();
	}

	private void addSelectedAccountConversationStyle(final String style) {
		logger.debug("Adding selected account conversation style {}", style);
		app.access(new Runnable() {

			@Override
			public void run() {
				addConvStyle(style);
			}
		});
	}

	private void removeSelectedAccountConversationStyle(final String style) {
		logger.debug("Removing selected account conversation style {}", style);
		app.access(new Runnable() {

			@Override
			public void run() {
				removeConvStyle(style);
			}
		});
	}

	/**
	 * Example with three conversations and index 2 selected: nextIndex 3 exceeds size-1=2 and
	 * wraps to 0. A selection not in the list gives indexOf -1 and so index 0.
	 */
	private void nextAccountConversation() {
		logger.debug("Selecting next account conversation");
		if (selectedAccountConversation == null || activeAccountConversations.isEmpty()) {
			return;
		}
		int nextIndex = activeAccountConversations.indexOf(selectedAccountConversation) + 1;
		nextIndex = activeAccountConversations.size() - 1 < nextIndex ? 0 : nextIndex;
		setSelectedAccountConversation(activeAccountConversations.get(nextIndex));
	}

	/**
	 * Example: index 0 gives -1, which wraps to size-1. A selection not in the list gives -2,
	 * which also wraps to size-1.
	 */
	private void previousAccountConversation() {
		logger.debug("Selecting previous account conversation");
		if (selectedAccountConversation == null || activeAccountConversations.isEmpty()) {
			return;
		}

		int prevIndex = activeAccountConversations.indexOf(selectedAccountConversation) - 1;
		prevIndex = prevIndex < 0 ? activeAccountConversations.size() - 1 : prevIndex;
		setSelectedAccountConversation(activeAccountConversations.get(prevIndex));
	}

	private void addActiveAccountConversation(XAccountConversation accountConversation) {
		logger.debug("Adding active account conversation {}", accountConversation);
		// Inserted at the front and selected at once, so the newest conversation is the one shown.
		activeAccountConversations.add(0, accountConversation);

		setSelectedAccountConversation(accountConversation);
		updateUserStyles();
		updateConversationSwitcher();

		// The weight listener is added last. A later "weight" change reruns updateUserStyles.
		accountConversation.addPropertyChangeListener(conversationWeightListener);
	}

	private void removeActiveAccountConversation(XAccountConversation accountConversation) {
		logger.debug("{}: Removing active account conversation {}", user.getUserName(),
				accountConversation);

		accountConversation.removePropertyChangeListener(conversationWeightListener);

		activeAccountConversations.remove(accountConversation);
		// If the removed conversation was shown, selection falls back to the newest remaining one,
		// or to null when the list is now empty.
		if (accountConversation.equals(selectedAccountConversation)) {
			setSelectedAccountConversation(
					activeAccountConversations.isEmpty() ? null : activeAccountConversations.get(0));
		}
		updateUserStyles();
		updateConversationSwitcher();
	}

	private void updateConversationSwitcher() {
		// The runnable reads the live list when it runs. Example: three conversations with the
		// selected one at index 1 show "2." and the switcher. One or zero conversations hide it
		// and clear the count.
		final List<XAccountConversation> conversations = activeAccountConversations;
		final XAccountConversation selectedAccountConversation = this.selectedAccountConversation;

		app.access(new Runnable() {

			@Override
			public void run() {
				if (conversations.size() > 1) {
					setConvCount(new StringBuilder(
							String.valueOf(conversations.indexOf(selectedAccountConversation) + 1))
									.append(".").toString());
					setConvSwitcherVisible(true);
				} else {
					setConvCount("");

					setConvSwitcherVisible(false);
				}
			}
		});
	}

	private void setAccountConversationDisplayName(XAccountConversation conversation,
			final String displayName) {
		// The conversation argument is used only in the log. The value is applied to the single
		// conversation area on the card.
		logger.debug("Setting display name of the account conversation {} to {}", conversation,
				displayName);
		app.access(new Runnable() {

			@Override
			public void run() {
				setConvName(displayName);
			}
		});
	}

	private void setAccountConversationDragObject(XAccountConversation conversation,
			final Object dragObject) {
		logger.debug("Setting drag object of the account conversation {} to {}", conversation,
				dragObject);
		app.access(new Runnable() {

			@Override
			public void run() {
				setConvDragObject(dragObject);
			}
		});
	}

	private void setAccountConversationStartTime(XAccountConversation conversation,
			final long startTime) {
		logger.debug("Setting start time of the account conversation {} to {}", conversation,
				startTime);
		app.access(new Runnable() {

			@Override
			public void run() {
				setConvStartTime(startTime);
			}
		});
	}

	/**
	 * The factory is fetched with getService and handed back to the tracker, so
	 * removeUserAccountProviderServiceReference must match it with ungetService. Each new instance
	 * receives the app and user through the "app" and "user" properties.
	 */
	private ComponentFactory addUserAccountProviderServiceReference(
			ServiceReference<ComponentFactory> serviceRef) {
		logger.debug("Adding user account provider service reference {}", serviceRef);
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("app", app);
		props.put("user", user);
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		ComponentFactory factory = bundleContext.getService(serviceRef);
		addUserAccountProviderComponentInstance(serviceRef, factory.newInstance(props));
		return factory;
	}

	private void removeUserAccountProviderServiceReference(
			ServiceReference<ComponentFactory> serviceRef) {
		logger.debug("Removing user account provider service reference {}", serviceRef);
		// The containsKey guard makes repeated removal of the same reference a no-op, so neither
		// dispose nor ungetService runs twice.
		if (userAccountProviderComponentInstances.containsKey(serviceRef)) {
			removeUserAccountProviderComponentInstance(serviceRef,
					userAccountProviderComponentInstances.get(serviceRef));
			BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
			bundleContext.ungetService(serviceRef);
		}
	}

	private void addUserAccountProviderComponentInstance(ServiceReference<ComponentFactory> serviceRef,
			ComponentInstance componentInstance) {
		logger.debug("Adding user account provider component instance {} with service reverence {}",
				componentInstance, serviceRef);
		// The instance is recorded before the provider is wired in, so a later removal can find
		// it.
		userAccountProviderComponentInstances.put(serviceRef, componentInstance);
		XUserAccountProvider provider = (XUserAccountProvider) componentInstance.getInstance();
		addUserAccountProvider(provider);
	}

	private void removeUserAccountProviderComponentInstance(
			ServiceReference<ComponentFactory> serviceRef, ComponentInstance componentInstance) {
		logger.debug("Removing user account provider component instance {} with service reverence {}",
				componentInstance, serviceRef);
		// The provider is detached, with its listeners and accounts, before its component instance
		// is disposed.
		XUserAccountProvider provider = (XUserAccountProvider) componentInstance.getInstance();
		removeUserAccountProvider(provider);
		userAccountProviderComponentInstances.remove(serviceRef);
		componentInstance.dispose();
	}

	private void addUserAccountProvider(XUserAccountProvider userAccountProvider) {
		logger.debug("Adding user account provider {}", userAccountProvider);
		userAccountProviders.add(userAccountProvider);

		// Accounts are added before the default check, so a rejected second default provider still
		// has its accounts listed and its listeners registered below.
		for (XUserAccount account : userAccountProvider.getUserAccounts()) {
			addUserAccount(account);
		}

		if (userAccountProvider instanceof XDefaultUserAccountProvider) {
			try {
				if (this.defaultUserAccountProvider != null) {
					throw new Exception(
							"Attempted to add another default extension provider when one already exists");
				}
				final XDefaultUserAccountProvider defaultUserAccountProvider = (XDefaultUserAccountProvider) userAccountProvider;
				this.defaultUserAccountProvider = defaultUserAccountProvider;
				// The default account is taken from the provider now. Later changes arrive as
				// "defaultUserAccount" property events.
				setDefaultUserAccount(defaultUserAccountProvider.getDefaultUserAccount());
			} catch (Exception e) {
				logger.error("Failed to set default extension", e);
			}
		}

		userAccountProvider.addCollectionChangeListener(userAccountProviderListener);
		userAccountProvider.addPropertyChangeListener(userAccountProviderListener);
	}

	private void removeUserAccountProvider(XUserAccountProvider userAccountProvider) {
		logger.debug("Removing user account provider {}", userAccountProvider);

		// Listeners go first, so events raised during the removal below are not handled.
		userAccountProvider.removeCollectionChangeListener(userAccountProviderListener);
		userAccountProvider.removePropertyChangeListener(userAccountProviderListener);

		// The default account is cleared before the provider's accounts are removed, so a default
		// account that is also listed is no longer shown as default.
		if (defaultUserAccountProvider != null && defaultUserAccountProvider.equals(userAccountProvider)) {
			setDefaultUserAccount(null);
			defaultUserAccountProvider = null;
		}

		for (XUserAccount account : userAccountProvider.getUserAccounts()) {
			removeUserAccount(account);
		}
	}

	/**
	 * The account is always stored. The card only changes while nothing is selected; otherwise
	 * setSelectedUserAccount(null) later picks up the stored default.
	 */
	private void setDefaultUserAccount(final XUserAccount defaultUserAccount) {
		logger.debug("Updating default user account to {}", defaultUserAccount);

		XUserAccount oldDefaultUserAccount = this.defaultUserAccount;
		this.defaultUserAccount = defaultUserAccount;

		// With an account selected, the default account's drag object and actions are not shown,
		// so nothing is swapped.
		if (selectedUserAccount == null) {
			if (oldDefaultUserAccount != null) {
				app.access(new Runnable() {

					@Override
					public void run() {
						setUserDragObject(null);
					}
				});
				for (XUserAction action : oldDefaultUserAccount.getUserAccountActions()) {
					removeUserAction(action);
				}
			}
			if (defaultUserAccount != null) {
				app.access(new Runnable() {

					@Override
					public void run() {
						setUserDragObject(defaultUserAccount.getDragObject());
					}
				});
				for (XUserAction action : defaultUserAccount.getUserAccountActions()) {
					addUserAction(action);
				}
			}
		}
	}

	private ComponentFactory addUserActionProviderServiceReference(
			ServiceReference<ComponentFactory> serviceRef) {
		logger.debug("Adding user action provider service reference {}", serviceRef);
		// Same construction as for account providers: the app and user are passed as component
		// properties.
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("app", app);
		props.put("user", user);
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		ComponentFactory factory = bundleContext.getService(serviceRef);
		addUserActionProviderComponentInstance(serviceRef, factory.newInstance(props));
		return factory;
	}

	private void removeUserActionProviderServiceReference(
			ServiceReference<ComponentFactory> serviceRef) {
		logger.debug("Removing user action provider service reference {}", serviceRef);
		// Guarded like the account provider case, so detach can safely call it after the tracker
		// has already removed the reference.
		if (userActionProviderComponentInstances.containsKey(serviceRef)) {
			removeUserActionProviderComponentInstance(serviceRef,
					userActionProviderComponentInstances.get(serviceRef));
			BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
			bundleContext.ungetService(serviceRef);
		}
	}

	private void addUserActionProviderComponentInstance(ServiceReference<ComponentFactory> serviceRef,
			ComponentInstance componentInstance) {
		logger.debug("Adding user action provider component instance {} with service reverence {}",
				componentInstance, serviceRef);
		userActionProviderComponentInstances.put(serviceRef, componentInstance);
		XUserActionProvider provider = (XUserActionProvider) componentInstance.getInstance();
		addUserActionProvider(provider);
	}

	private void removeUserActionProviderComponentInstance(
			ServiceReference<ComponentFactory> serviceRef, ComponentInstance componentInstance) {
		logger.debug("Removing user action provider component instance {} with service reverence {}",
				componentInstance, serviceRef);
		XUserActionProvider provider = (XUserActionProvider) componentInstance.getInstance();
		removeUserActionProvider(provider);
		userActionProviderComponentInstances.remove(serviceRef);
		componentInstance.dispose();
	}

	private void addUserActionProvider(XUserActionProvider userActionProvider) {
		logger.debug("Adding user action provider {}", userActionProvider);
		// Actions from action providers are shown regardless of which account or conversation is
		// selected.
		userActionProviders.add(userActionProvider);
		for (XUserAction action : userActionProvider.getUserActions()) {
			addUserAction(action);
		}
		userActionProvider.addCollectionChangeListener(userActionProviderListener);
	}

	private void removeUserActionProvider(XUserActionProvider userActionProvider) {
		logger.debug("Removing user action provider {}", userActionProvider);
		// The listener is removed before the actions, so no add or remove events are handled
		// mid-removal.
		userActionProvider.removeCollectionChangeListener(userActionProviderListener);
		for (XUserAction action : userActionProvider.getUserActions()) {
			removeUserAction(action);
		}
	}

	private void addUserAccount(XUserAccount userAccount) {
		logger.debug("Adding user account {}", userAccount);
		// A filtered-out account is not tracked at all. filterUserAccounts adds it later if the
		// filters change.
		if (!doesUserAccountPassFilters(userAccount)) {
			logger.debug("Abort adding user account {}. Did not pass filters.", userAccount);
			return;
		}
		// The new item is a placeholder. paintUserAccounts replaces it with the item actually
		// added to the component.
		userAccounts.put(userAccount, new UserAccountPopupItem());
		paintUserAccounts();

		// Each conversation is added and selected in turn. Example: conversations c1 then c2 leave
		// the list as [c2, c1] with c2 selected.
		for (XAccountConversation conversation : userAccount.getAccountConversations()) {
			addActiveAccountConversation(conversation);
		}

		userAccount.addCollectionChangeListener(userAccountListener);
		userAccount.addPropertyChangeListener(userAccountListener);

		// Keeps the listener rule of setSelectedUserAccount: with no selection, every account
		// carries selectedUserAccountListener.
		if (selectedUserAccount == null) {
			userAccount.addPropertyChangeListener(selectedUserAccountListener);
		}
	}

	private void removeUserAccount(XUserAccount userAccount) {
		logger.debug("Removing user account {}", userAccount);

		// Accounts never added, for example those filtered out, are ignored.
		if (!userAccounts.containsKey(userAccount)) {
			return;
		}

		userAccount.removeCollectionChangeListener(userAccountListener);
		userAccount.removePropertyChangeListener(userAccountListener);
		// Conversations are removed before the item, so selection fallback and styles no longer
		// see this account's conversations.
		for (XAccountConversation conversation : userAccount.getAccountConversations()) {
			removeActiveAccountConversation(conversation);
		}

		final UserAccountPopupItem removedItem = userAccounts.getValue(userAccount);
		app.access(new Runnable() {

			@Override
			public void run() {
				removeUserAccountPopupItem(removedItem);
			}
		});
		userAccounts.removeByKey(userAccount);

		// With no selection, the listener rule requires removing it from this account. If this
		// account was selected, selection returns to the default account.
		if (selectedUserAccount == null) {
			userAccount.removePropertyChangeListener(selectedUserAccountListener);
		} else if (userAccount.equals(selectedUserAccount)) {
			setSelectedUserAccount(null);
		}
	}

	/**
	 * Replaces the filter set and reconciles every provider's accounts. Example: a filter that now
	 * rejects a shown account removes it; an account that now passes and is not shown is added.
	 */
	public void filterUserAccounts(Set<UserAccountFilter> userAccountFilters) {
		logger.debug("Filtering user accounts");
		currentUserAccountFilters = userAccountFilters;
		for (XUserAccountProvider provider : userAccountProviders) {
			for (XUserAccount userAccount : provider.getUserAccounts()) {
				if (doesUserAccountPassFilters(userAccount)) {
					if (!userAccounts.containsKey(userAccount)) {
						addUserAccount(userAccount);
					}
				} else if (userAccounts.containsKey(userAccount)) {
					removeUserAccount(userAccount);
				}
			}
		}
	}

	private void updateUserAccountName(final XUserAccount userAccount) {
		logger.debug("Update name on user account:{} to {}", userAccount, userAccount.getDisplayName());
		// The item is looked up now, but its name is read from the account only when the runnable
		// runs.
		final UserAccountPopupItem item = userAccounts.getValue(userAccount);
		app.access(new Runnable() {

			@Override
			public void run() {
				item.setName(userAccount.getDisplayName());
			}
		});
	}

	private void updateUserAccountType(final XUserAccount userAccount) {
		logger.debug("Update type on user account:{} to {}", userAccount,
				userAccount.getDisplayType());
		final UserAccountPopupItem item = userAccounts.getValue(userAccount);
		app.access(new Runnable() {

			@Override
			public void run() {
				item.setType(userAccount.getDisplayType());
			}
		});
	}

	private void addStyleToUserAccount(XUserAccount userAccount, final String style) {
		logger.debug("Adding style {} to user account:{}", style, userAccount);
		final UserAccountPopupItem item = userAccounts.getValue(userAccount);
		app.access(new Runnable() {

			@Override
			public void run() {
				item.addStyle(style);
			}
		});
		// The widget colour is re-evaluated after each account style change.
		updateUserStyles();
	}

	private void removeStyleFromUserAccount(XUserAccount userAccount, final String style) {
		logger.debug("Removing style {} from user account:{}", style, userAccount);
		final UserAccountPopupItem item = userAccounts.getValue(userAccount);
		app.access(new Runnable() {

			@Override
			public void run() {
				item.removeStyle(style);
			}
		});
		updateUserStyles();
	}

	private void paintUserAccounts() {
		logger.debug("Painting user accounts");

		// All items are removed and re-added in the accounts' natural sort order. Each new item is
		// stored back in userAccounts, so click and drop lookups use the current item identity.
		app.access(new Runnable() {

			@Override
			public void run() {
				for (Map.Entry<XUserAccount, UserAccountPopupItem> entry : userAccounts.entrySet()) {
					removeUserAccountPopupItem(entry.getValue());
				}
				List<XUserAccount> sortList = new ArrayList<XUserAccount>(userAccounts.keySet());
				Collections.sort(sortList);
				for (XUserAccount userAccount : sortList) {
					UserAccountPopupItem item = addUserAccountPopupItem(userAccount.getDisplayName(),
							userAccount.getDisplayType());
					item.setName(userAccount.getDisplayName());
					item.setType(userAccount.getDisplayType());
					for (String style : userAccount.getStyles()) {
						item.addStyle(style);
					}
					userAccounts.put(userAccount, item);
				}
			}
		});
	}

	private void addUserAction(XUserAction userAction) {
		logger.debug("{}: Adding user action {}", user.getUserName(), userAction);

		// Placeholder item, replaced by paintUserActions with the button actually added.
		userActions.put(userAction, new UserButtonItem());

		paintUserActions();

		// Listeners are added after painting so icon, tool tip and style changes update the new
		// button.
		userAction.addCollectionChangeListener(userActionListener);
		userAction.addPropertyChangeListener(userActionListener);
	}

	private void removeUserAction(XUserAction userAction) {
		logger.debug("{}: Removing user action {}", user.getUserName(), userAction);

		userAction.removeCollectionChangeListener(userActionListener);
		userAction.removePropertyChangeListener(userActionListener);

		final UserButtonItem item = userActions.getValue(userAction);
		// An action that was never added has no item, so only the map removal runs.
		if (item != null) {
			app.access(new Runnable() {

				@Override
				public void run() {
					removeUserButtonItem(item);
				}
			});
		}

		userActions.removeByKey(userAction);
	}

	private void updateUserActionIcon(final XUserAction userAction) {
		logger.debug("Updating icon on user action {} to {}", userAction, userAction.getIcon());
		final UserButtonItem item = userActions.getValue(userAction);
		app.access(new Runnable() {

			@Override
			public void run() {
				// The icon is read from the action when the runnable runs.
				setButtonItemIcon(item, userAction.getIcon());
			}
		});
	}

	private void updateUserActionToolTip(final XUserAction userAction) {
		logger.debug("Updating tool tip on user action {} to {}", userAction,
				userAction.getToolTip());
		final UserButtonItem item = userActions.getValue(userAction);
		app.access(new Runnable() {

			@Override
			public void run() {
				item.setToolTip(userAction.getToolTip());
			}
		});
	}

	private void addStyleToUserAction(XUserAction userAction, final String style) {
		logger.debug("Adding style: {} to user action {}", style, userAction);
		final UserButtonItem item = userActions.getValue(userAction);
		app.access(new Runnable() {

			@Override
			public void run() {
				item.addStyle(style);
			}
		});
	}

	private void removeStyleFromUserAction(XUserAction userAction, final String style) {
		logger.debug("Removing style: {} from user action {}", style, userAction);
		final UserButtonItem item = userActions.getValue(userAction);
		app.access(new Runnable() {

			@Override
			public void run() {
				item.removeStyle(style);
			}
		});
	}

	private void paintUserActions() {
		logger.debug("Painting user actions");
		// Same repaint scheme as paintUserAccounts: every button is removed and re-added in
		// natural order, and the new item is stored per action.
		app.access(new Runnable() {

			@Override
			public void run() {
				for (Map.Entry<XUserAction, UserButtonItem> entry : userActions.entrySet()) {
					removeUserButtonItem(entry.getValue());
				}
				List<XUserAction> sortList = new ArrayList<XUserAction>(userActions.keySet());
				Collections.sort(sortList);
				for (XUserAction userAction : sortList) {
					UserButtonItem item = addUserButtonItem(userAction.getIcon());
					item.setToolTip(userAction.getToolTip());
					for (String style : userAction.getStyles()) {
						item.addStyle(style);
					}
					userActions.put(userAction, item);
				}
			}
		});
	}

	private void openStatusContextMenu(MouseEvents.ClickEvent event) {
		// Three gates, each closing silently: licence info must exist, the "core"/"presence"
		// module property must parse as true, and the viewing user needs "setStatus" permission on
		// this user.
		LicenseInfo licenseInfo = app.getCoreServerLicenseModel().getLicenseInfo();
		if (licenseInfo == null) {
			return;
		}
		String property = licenseInfo.getModuleLicenseProperty("core", "presence");
		if (property == null || !Boolean.parseBoolean(property)) {
			return;
		}

		if (!user.hasPermission(app.getCurrentUser(), "setStatus")) {
			return;
		}

		ContextMenu menu = new ContextMenu();
		menu.setAsContextMenuOf(this);
		menu.setOpenAutomatically(false);

		// Statuses are sorted by name for the menu.
		List<UserStatus> sortList = new ArrayList<UserStatus>(
				app.getCoreServerModel().getUserStatuses().values());
		Collections.sort(sortList, new Comparator<UserStatus>() {

			@Override
			public int compare(UserStatus o1, UserStatus o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		final Map<ContextMenu.ContextMenuItem, UserStatus> statusMap = new HashMap<ContextMenu.ContextMenuItem, UserStatus>();
		for (int i = 0; i < sortList.size(); i++) {
			UserStatus status = sortList.get(i);
			// User-created statuses are skipped, so only the other statuses from the core server
			// model are offered.
			if (status.isUserCreated()) {
				continue;
			}
			String imageName = new StringBuilder("images/user_status_").append(status.getType())
					.append(".png").toString();
			ContextMenu.ContextMenuItem item = menu.addItem(status.getName());
			item.setEnabled(user.hasPermission(app.getCurrentUser(), "setStatus"));
			item.setIcon(new ThemeResource(imageName));
			statusMap.put(item, status);
			// The separator goes on the item at the last sorted index, before the note entry. If
			// that last status is user-created, no separator is shown.
			if (i == sortList.size() - 1) {
				item.setSeparatorVisible(true);
			}
		}

		final ContextMenu.ContextMenuItem noteItem = menu.addItem(app.getLanguage().get(NOTE_RETURN_TIME_LABEL));
		// The note entry needs the separate "setCustomStatus" permission.
		noteItem.setEnabled(user.hasPermission(app.getCurrentUser(), "setCustomStatus"));

		menu.addItemClickListener(new ContextMenu.ContextMenuItemClickListener() {

			@Override
			public void contextMenuItemClicked(ContextMenu.ContextMenuItemClickEvent event) {
				ContextMenu.ContextMenuItem clickedItem = (ContextMenu.ContextMenuItem) event.getSource();
				// The note entry opens UserStatusNoteDialog. Any other item sends the status
				// stored for it in statusMap.
				if (clickedItem.equals(noteItem)) {
					app.addWindow(new UserStatusNoteDialog(app, user));
				} else {
					sendSetUserStatus(statusMap.get(clickedItem));
				}
			}
		});

		// The menu opens at the click's client coordinates, since automatic opening was turned
		// off.
		menu.open(event.getClientX(), event.getClientY());
	}

	private void sendSetUserStatus(UserStatus status) {
		try {
			// The request goes to a destination made from the action prefix and the current core
			// server id, carrying the viewing user, the shown user and the chosen status.
			Reply reply = ClientCore.getInstance().getCommunicationManager().getRequestConnection()
					.send("com.evleren.panel.server.core.action-" + app.getCurrentCoreServer().getId(),
							new SetUserStatusRequest(app.getCurrentUser(), user, status));

			// An exception carried in the reply is rethrown, so it goes through the same
			// log-and-dialog path as send failures.
			if (reply.getException() != null) {
				throw reply.getException();
			}
			// The reply is cast to PermissibleReply and handed to the app for its permission
			// check.
			app.checkPermissibleReply((PermissibleReply) reply);
		} catch (Exception e) {
			logger.error("Failed to handle status set", e);
			app.openErrorDialog("Failed to handle handle status set", e);
		}
	}

	/**
	 * All filters must pass, and the first failure stops the loop. An empty set returns true.
	 */
	private boolean doesUserAccountPassFilters(XUserAccount userAccount) {
		boolean passesFilters = true;
		for (UserAccountFilter filter : currentUserAccountFilters) {
			if (!filter.passFilter(userAccount)) {
				passesFilters = false;
				break;
			}
		}
		return passesFilters;
	}

	private class UserStatusListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Any change of the user's status object or of its type, name, note or returnTime
			// redraws icon, label and tool tip.
			updateUserStatus();
		}
	}

	private class UserDisplayNameListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateUserDisplayName();
		}
	}

	private class UserLicensedListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateLicensed();
		}
	}

	private class UserLoginListener implements CollectionChangeListener {

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			updateLoginStyle();
		}
	}

	private class UserAccountProviderListener
			implements CollectionChangeListener, PropertyChangeListener {

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Only the "userAccount" collection is handled, and any event type other than ADD is
			// treated as removal.
			if (event.getCollectionName().equals("userAccount")) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addUserAccount((XUserAccount) event.getValue());
				} else {
					removeUserAccount((XUserAccount) event.getValue());
				}
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// A new default account from the provider replaces the stored one through
			// setDefaultUserAccount.
			if (event.getPropertyName().equals("defaultUserAccount")) {
				setDefaultUserAccount((XUserAccount) event.getNewValue());
			}
		}
	}

	private class UserActionProviderListener implements CollectionChangeListener {

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Only "userAction" events are handled, and any type other than ADD removes the
			// action.
			if (event.getCollectionName().equals("userAction")) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addUserAction((XUserAction) event.getValue());
				} else {
					removeUserAction((XUserAction) event.getValue());
				}
			}
		}
	}

	private class UserAccountListener implements CollectionChangeListener, PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getPropertyName().equals("displayName")) {
				updateUserAccountName((XUserAccount) event.getSource());
			} else if (event.getPropertyName().equals("displayType")) {
				updateUserAccountType((XUserAccount) event.getSource());
			} else if (event.getPropertyName().equals("available")) {
				// Availability feeds the widget colour when no conversation styles apply.
				updateUserStyles();
			}
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			if (event.getCollectionName().equals("style")) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addStyleToUserAccount((XUserAccount) event.getSource(), (String) event.getValue());
				} else {
					removeStyleFromUserAccount((XUserAccount) event.getSource(),
							(String) event.getValue());
				}
			} else if (event.getCollectionName().equals("accountConversation")) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addActiveAccountConversation((XAccountConversation) event.getValue());
				} else {
					removeActiveAccountConversation((XAccountConversation) event.getValue());
				}
			} else if ((event.getSource().equals(selectedUserAccount)
					|| (selectedUserAccount == null && event.getSource().equals(defaultUserAccount)))
					&& event.getCollectionName().equals("userAccountAction")) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addUserAction((XUserAction) event.getValue());
				} else {
					removeUserAction((XUserAction) event.getValue());
				}
			}
		}
	}

	private class UserActionListener implements CollectionChangeListener, PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getPropertyName().equals("icon")) {
				updateUserActionIcon((XUserAction) event.getSource());
			} else if (event.getPropertyName().equals("tooltip")) {
				updateUserActionToolTip((XUserAction) event.getSource());
			}
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			if (event.getCollectionName().equals("style")) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addStyleToUserAction((XUserAction) event.getSource(), (String) event.getValue());
				} else {
					removeStyleFromUserAction((XUserAction) event.getSource(),
							(String) event.getValue());
				}
			}
		}
	}

	private class SelectedUserAccountListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// With no selection this listener sits on every account, so events from any account
			// other than the selected one are ignored.
			if (event.getSource().equals(selectedUserAccount)) {
				if (event.getPropertyName().equals("shortDisplayName")) {
					updateUserDisplayName();
				} else if (event.getPropertyName().equals("dragObject")) {
					updateSelectedUserAccountDragObject();
				}
			}
		}
	}

	private class SelectedAccountConversationListener
			implements CollectionChangeListener, PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// The source is not checked here because this listener is registered only on the
			// selected conversation.
			XAccountConversation conversation = (XAccountConversation) event.getSource();
			if (event.getPropertyName().equals("displayName")) {
				String displayName = conversation.getDisplayName();
				setAccountConversationDisplayName(conversation, displayName);
			} else if (event.getPropertyName().equals("startTime")) {
				long startTime = conversation.getConversationStartTime();
				setAccountConversationStartTime(conversation, startTime);
			} else if (event.getPropertyName().equals("dragObject")) {
				Object dragObject = conversation.getDragObject();
				setAccountConversationDragObject(conversation, dragObject);
			}
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Action changes must come from the selected conversation. Style changes are applied
			// to the conversation area without a source check.
			if (event.getCollectionName().equals("accountConversationAction")
					&& event.getSource().equals(selectedAccountConversation)) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addUserAction((XUserAction) event.getValue());
				} else {
					removeUserAction((XUserAction) event.getValue());
				}
			} else if (event.getCollectionName().equals("style")) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addSelectedAccountConversationStyle((String) event.getValue());
				} else {
					removeSelectedAccountConversationStyle((String) event.getValue());
				}
			}
		}
	}

	private class ConversationWeightListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Only "weight" changes matter here, because the conversation that supplies the widget
			// styles is chosen by sorting.
			if (event.getPropertyName().equals("weight")) {
				updateUserStyles();
			}
		}
	}

}
