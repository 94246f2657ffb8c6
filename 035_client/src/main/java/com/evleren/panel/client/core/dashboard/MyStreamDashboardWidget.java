/*
 * Shows a dashboard widget with the user's accounts listed on the left of a split panel and a
 * combined conversation stream on the right, or a plain unlicensed pane when the user lacks the
 * full property. startup builds the layouts and must run before open, since open registers
 * listeners on the currentUser set there. Once registered, the provider managers call
 * userAccountAdded and userAccountRemoved, which build per-account rows and conversation caches,
 * and the conversation callbacks fill activeConversations. activateAccount narrows the stream to
 * one account, or to all of them for null, persists the choice in configuration and restyles the
 * rows, while a splitter click toggles between expanded and compact account lists.
 */
package com.evleren.panel.client.core.dashboard;

import com.vaadin.data.Container;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.ActiveUserAccountListener;
import com.evleren.panel.client.account.ConversationView;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.account.UserAccountProviderManager;
import com.evleren.panel.client.account.conversation.AccountConversation;
import com.evleren.panel.client.account.conversation.AccountConversationListener;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.user.action.UserAction;
import com.evleren.panel.client.user.action.UserActionDrop;
import com.evleren.panel.client.user.action.UserActionListener;
import com.evleren.panel.client.user.action.UserActionProviderManager;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;
import com.evleren.panel.vaadin.ui.OverlayWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link DashboardWidget} to show an aggregate view of account
 * information.
 * 
 */
public class MyStreamDashboardWidget extends DashboardWidget implements UserAccountListener, UserActionListener, AccountConversationListener {

	/**
	 * Resource keys passed to rootUI.__ for the caption, the all-accounts row and the history
	 * section texts.
	 */
	private static final String I18N_KEY_MY_STREAM_TITLE = "com_evleren_panel_client_module_dashboard_MyStreamDashboardWidget_MyStreamLabel";
	private static final String I18N_KEY_ALL_ACCOUNTS_LABEL = "com_evleren_panel_client_module_dashboard_MyStreamDashboardWidget_AllAccountsLabel";
	private static final String I18N_KEY_HISTORY_EMPTY = "com.evleren.panel.client.framework.dashboard.mystream.history_empty";
	private static final String I18N_KEY_HISTORY = "com.evleren.panel.client.framework.dashboard.mystream.history";

	private static final long serialVersionUID = -7383838118868997429L;
	private static final Logger logger = LoggerFactory.getLogger(MyStreamDashboardWidget.class);

	/**
	 * The unique identifier used for this widget.
	 */
	public static final String NAME = "com.evleren.panel.client.module.dashboard.MyStreamDashboardWidget";

	/**
	 * Taken from rootUI in startup. open and close add and remove listeners on it, and its isFull
	 * value picks which split panel is shown.
	 */
	private User currentUser;
	private final HorizontalSplitPanel mainSplitPanel = new HorizontalSplitPanel();
	/**
	 * Shown instead of mainSplitPanel when currentUser.isFull() is false. It keeps its own account
	 * label list in step with the account add and remove callbacks.
	 */
	private UnlicensedSplitPane unlicensedSplitPane;
	private final VerticalLayout accountsListLayout = new VerticalLayout();
	private DefaultConversationView defaultConversationView;
	private ConversationView currentConversationView;
	private final Set<UserActionDrop> dropActions = new HashSet<UserActionDrop>();
	/**
	 * Maps each account's getAccountObject() to the UserAccount instance that was added.
	 * activateAccount swaps any passed account for this cached instance, and applyConfig searches
	 * its values to restore the saved selection.
	 */
	private final Map<Object, UserAccount> userAccountInternalObjectMap = new ConcurrentHashMap<Object, UserAccount>();
	/**
	 * Holds one entry per account that produced at least one list view, and the inner map caches
	 * each conversation's built component. Conversations whose account has no entry here are
	 * ignored, and the all-accounts status style is computed over every cached conversation.
	 */
	private final Map<UserAccount, Map<AccountConversation, Component>> activeConversations = new ConcurrentHashMap<UserAccount, Map<AccountConversation, Component>>();
	/**
	 * Account row components for the wide list and the narrow list. Both are kept for each account
	 * so the splitter toggle can rebuild either list, but only the map matching collapsed is shown
	 * in accountsListLayout.
	 */
	private final Map<UserAccount, Component> expandedComponents = new ConcurrentHashMap<UserAccount, Component>();
	private final Map<UserAccount, Component> compactComponents = new ConcurrentHashMap<UserAccount, Component>();
	private final UserLicenseListener userLicenseListener = new UserLicenseListener();
	private UserAccount activeAccount;
	private HorizontalLayout allAccountsLayout;
	private Label allLabel;
	private final Set<ActiveUserAccountListener> activeAccountListeners = new HashSet<ActiveUserAccountListener>();
	private final ConversationSorter sorter = new ConversationSorter();
	/**
	 * True while the account list is shrunk to its compact form. It picks which row map is
	 * displayed and where updateAllStyles puts the status style.
	 */
	private boolean collapsed = false;
	/**
	 * Status style last applied by updateAllStyles, remembered so it can be removed before the
	 * next one is added.
	 */
	private String lastStyleName;
	/**
	 * Width in pixels of the account list when expanded. It is restored after collapsing and saved
	 * in configuration under splitPosition.
	 */
	private int lastSplitPosition = 100;

	@Override
	public void startup(Map<String, Object> properties) {
		super.startup(properties);
		// updateMainSplitPanel below reads isFull from this user, so it has to be set first.
		currentUser = rootUI.getCurrentUser();
		unlicensedSplitPane = new UnlicensedSplitPane();

		setCaption(rootUI.__(I18N_KEY_MY_STREAM_TITLE));
		addStyleName("my-stream-widget");
		setSizeFull();

		mainSplitPanel.setSizeFull();
		mainSplitPanel.setImmediate(true);
		mainSplitPanel.setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);
		mainSplitPanel.addSplitterClickListener(new AbstractSplitPanel.SplitterClickListener() {
			private static final long serialVersionUID = 3433376964836653999L;

			@Override
			public void splitterClick(AbstractSplitPanel.SplitterClickEvent event) {
				// Expanding restores the saved width, unlocks the splitter and rebuilds the list
				// from expandedComponents in UserAccount's natural order. removeAllComponents also
				// dropped the all-accounts row, so that row is re-inserted at index 0 and its
				// label gets its text back.
				if (collapsed) {
					collapsed = false;
					accountsListLayout.removeAllComponents();
					mainSplitPanel.setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);
					mainSplitPanel.setLocked(false);
					accountsListLayout.addStyleName("expanded");
					accountsListLayout.removeStyleName("compact");

					List<UserAccount> sortedList = new ArrayList<UserAccount>(expandedComponents.keySet());
					Collections.sort(sortedList);
					for (UserAccount ua : sortedList) {
						accountsListLayout.addComponent(expandedComponents.get(ua));
					}
					allLabel.setValue(rootUI.__(I18N_KEY_ALL_ACCOUNTS_LABEL));
					allLabel.setContentMode(ContentMode.TEXT);
					allLabel.setWidth("100%");
					accountsListLayout.addComponent(allAccountsLayout, 0);

					// Reapplies the selection to the rebuilt rows. For a non-null activeAccount,
					// the equality check at the top of activateAccount returns at once, so only
					// the all-accounts case is re-run in full.
					activateAccount(activeAccount);
				} else {
					collapsed = true;
					accountsListLayout.removeAllComponents();
					// Saves the expanded width before pinning the panel to 35 pixels. The float
					// position is truncated to an int, e.g. 180.6 becomes 180.
					lastSplitPosition = (int) mainSplitPanel.getSplitPosition();
					mainSplitPanel.setSplitPosition(35, Sizeable.Unit.PIXELS);
					mainSplitPanel.setLocked(true);
					accountsListLayout.removeStyleName("expanded");
					accountsListLayout.addStyleName("compact");

					List<UserAccount> sortedList = new ArrayList<UserAccount>(compactComponents.keySet());
					Collections.sort(sortedList);
					for (UserAccount ua : sortedList) {
						accountsListLayout.addComponent(compactComponents.get(ua));
					}
					// In compact mode, the all-accounts label becomes a 15-pixel status marker
					// holding an HTML non-breaking space. updateAllStyles then puts the status
					// style on this label instead of the row.
					allLabel.setWidth("15px");
					allLabel.setValue("&nbsp;");
					allLabel.setContentMode(ContentMode.HTML);
					allLabel.addStyleName("status");

					accountsListLayout.addComponent(allAccountsLayout, 0);

					activateAccount(activeAccount);
				}
			}
		});

		mainSplitPanel.addSplitPositionChangeListener(new AbstractSplitPanel.SplitPositionChangeListener() {

			@Override
			public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
				// Position changes while collapsed come from the 35-pixel lock, not from a user
				// resize, so they must not overwrite the saved width.
				if (collapsed) {
					return;
				}
				lastSplitPosition = (int) mainSplitPanel.getSplitPosition();
				// Each user resize is written to configuration and saved at once through the
				// dashboard module, so applyConfig can read it back.
				configuration.put("splitPosition", Integer.toString(lastSplitPosition));
				rootUI.getModule(DashboardClientModule.class).save();
			}
		});
		// Puts either mainSplitPanel or the unlicensed pane into this widget, according to the
		// user's current license flag.
		updateMainSplitPanel();

		accountsListLayout.setWidth("100%");
		// A null height lets the list grow with its rows instead of filling the panel.
		accountsListLayout.setHeight(null);
		accountsListLayout.setMargin(new MarginInfo(false));
		accountsListLayout.addStyleName("account-list");
		accountsListLayout.addStyleName("expanded");

		mainSplitPanel.setFirstComponent(accountsListLayout);

		// The all-accounts row is kept as the first child of accountsListLayout, so row insertions
		// add one to the sorted index to step past it. It starts styled active because no account
		// is selected yet.
		allAccountsLayout = new HorizontalLayout();
		allAccountsLayout.setWidth("100%");
		allAccountsLayout.setHeight("20px");
		allAccountsLayout.addStyleName("account");
		allAccountsLayout.addStyleName("active");
		allAccountsLayout.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
			private static final long serialVersionUID = -8151003521820863058L;

			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				// Clicking this row clears the selection, which shows every account's cached
				// conversations.
				activateAccount(null);
			}
		});
		accountsListLayout.addComponent(allAccountsLayout);
		allLabel = new Label(rootUI.__(I18N_KEY_ALL_ACCOUNTS_LABEL));
		allLabel.setDescription(rootUI.__(I18N_KEY_ALL_ACCOUNTS_LABEL));
		allLabel.setWidth("100%");
		allLabel.addStyleName("account-name");
		allAccountsLayout.addComponent(allLabel);
		allAccountsLayout.setComponentAlignment(allLabel, Alignment.MIDDLE_LEFT);
		allAccountsLayout.setExpandRatio(allLabel, 1f);

		defaultConversationView = new DefaultConversationView();
		defaultConversationView.setImmediate(true);
		defaultConversationView.setSizeFull();
		defaultConversationView.addStyleName("stream");
		mainSplitPanel.setSecondComponent(defaultConversationView);
		// With no account selected, the default stream view is the current one.
		currentConversationView = defaultConversationView;
	}

	/**
	 * @see com.evleren.panel.client.dashboard.DashboardWidget#open()
	 */
	@Override
	public void open() {
		logger.debug("{}: Opening...", this);
		super.open();
		// Registration starts the flow of account and action callbacks. close undoes each of these
		// three steps against the same currentUser.
		UserAccountProviderManager.registerListener(currentUser, this);
		UserActionProviderManager.listenerRegistered(currentUser, this);
		// Reacts only to changes of the user's full property, swapping between the licensed and
		// unlicensed panes.
		currentUser.addPropertyChangeListener("full", userLicenseListener);
	}

	/**
	 * @see com.evleren.panel.client.dashboard.DashboardWidget#close()
	 */
	@Override
	public void close() {
		logger.debug("{}: Closing...", this);
		super.close();
		UserAccountProviderManager.unregisterListener(currentUser, this);
		UserActionProviderManager.listenerUnregistered(currentUser, this);
		currentUser.removePropertyChangeListener("full", userLicenseListener);
	}

	/**
	 * @see com.evleren.panel.client.dashboard.DashboardWidget#getTitle()
	 */
	@Override
	public String getTitle() {
		return rootUI.__(I18N_KEY_MY_STREAM_TITLE);
	}

	/**
	 * @see com.evleren.panel.client.dashboard.DashboardWidget#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected void applyConfig() {
		super.applyConfig();

		// Restores the saved expanded width. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		if (configuration.containsKey("splitPosition")) {
			lastSplitPosition = Integer.parseInt(configuration.get("splitPosition"));
			mainSplitPanel.setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);
		}

		// Only accounts already added can be matched here. Accounts that arrive later are checked
		// against the same configuration key in userAccountAdded.
		if (configuration.containsKey("activeAccount")) {
			String id = configuration.get("activeAccount");
			for (UserAccount account : userAccountInternalObjectMap.values()) {
				if (account.getId().equals(id)) {
					activateAccount(account);
				}
			}
		}
	}

	private void updateMainSplitPanel() {

		// The license flag is read now and captured, so the runnable shows the pane matching the
		// value at call time.
		final boolean full = currentUser.isFull();
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				// The widget holds a single child, so clearing it before adding replaces the panel
				// shown.
				removeAllComponents();
				addComponent(full ? mainSplitPanel : unlicensedSplitPane);
			}
		});
	}

	/**
	 * @return The current {@link ConversationView} being used by the
	 *         {@link MyStreamDashboardWidget} to provide a visual conversation
	 *         display. When no account is selected, the
	 *         {@link DefaultConversationView} is returned. When an account is
	 *         selected, the {@link ConversationView} provided by that account
	 *         is returned, if it provides one.
	 */
	public ConversationView getCurrentConversationView() {
		return currentConversationView;
	}

	/**
	 * @see com.evleren.panel.client.account.UserAccountListener#userAccountAdded(com.evleren.panel.client.account.UserAccount)
	 */
	@Override
	public void userAccountAdded(UserAccount account) {
		// Cached before any view is built, so the account object resolves to this instance even if
		// building a view throws.
		userAccountInternalObjectMap.put(account.getAccountObject(), account);
		try {
			logger.debug("Adding account to user: {}", account);
			// Both a wide and a narrow view are built up front. Either may be null, and then the
			// account has no row in that list.
			final Component expandedView = account.buildView(rootUI, this, UserAccount.ViewType.EXPANDED, UserAccount.Party.FIRST);
			final Component collapsedView = account.buildView(rootUI, this, UserAccount.ViewType.COMPACT, UserAccount.Party.FIRST);
			int insertIndex = 0;
			if (expandedView != null) {
				expandedView.addStyleName("account");
				expandedComponents.put(account, expandedView);
				// Only the list currently shown gets the new row. The other view is only stored,
				// ready for the next splitter toggle.
				if (!collapsed) {
					List<UserAccount> sortedList = new ArrayList<UserAccount>(expandedComponents.keySet());
					Collections.sort(sortedList);
					// The index is the account's place among the sorted keys of the map it was
					// just put into. For example, with accounts A and C present, adding B gives
					// index 1, and the row goes to position 2, after the all-accounts row and A.
					insertIndex = sortedList.indexOf(account);
					final int i = insertIndex + 1; // + 1 with ALL accounts
					// component
					rootUI.access(new Runnable() {

						@Override
						public void run() {
							accountsListLayout.addComponent(expandedView, i);
						}
					});
				}
			}
			if (collapsedView != null) {
				collapsedView.addStyleName("account");
				compactComponents.put(account, collapsedView);
				if (collapsed) {
					List<UserAccount> sortedList = new ArrayList<UserAccount>(compactComponents.keySet());
					Collections.sort(sortedList);
					insertIndex = sortedList.indexOf(account);
					final int i = insertIndex + 1; // + 1 with ALL accounts
					// component
					rootUI.access(new Runnable() {

						@Override
						public void run() {
							accountsListLayout.addComponent(collapsedView, i);
						}
					});
				}
			}
			// insertIndex holds the position computed for whichever list is shown, or 0 if no row
			// was inserted there. The unlicensed list also starts with an all-accounts label,
			// hence the + 1.
			unlicensedSplitPane.addAccount(account, insertIndex + 1);

			// Accounts with no view at all get no conversation cache and no conversation listener,
			// so their conversations never reach the stream.
			if (expandedView != null || collapsedView != null) {
				logger.debug("Adding account to active conversations.");
				activeConversations.put(account, new ConcurrentHashMap<AccountConversation, Component>());
				account.registerAccountConversationListener(this);
			}

			// Restore the active account saved in the configuration
			if (account.getId().equals(configuration.get("activeAccount"))) {
				activateAccount(account);
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, leaving whatever maps and rows were stored before
			// the exception.
			logger.error("Exception adding user account to MyStreamDashboardWidget: ", e);
		}
	}

	/**
	 * @see com.evleren.panel.client.account.UserAccountListener#userAccountRemoved(com.evleren.panel.client.account.UserAccount)
	 */
	@Override
	public void userAccountRemoved(UserAccount account) {
		logger.debug("Removing account from user: {}", account);

		// Stops conversation callbacks for this account before its rows and caches are torn down.
		account.unregisterAccountConversationListener(this);

		// Switches to all accounts first, so the departing account's custom conversation view and
		// caption suffix are dropped.
		if (account.equals(activeAccount)) {
			activateAccount(null);
		}

		Component expandedView = expandedComponents.remove(account);
		if (expandedView != null) {
			final Component c = expandedView;
			rootUI.access(new Runnable() {

				@Override
				public void run() {
					accountsListLayout.removeComponent(c);
				}
			});
		}
		Component collapsedView = compactComponents.remove(account);
		if (collapsedView != null) {
			final Component c = collapsedView;
			rootUI.access(new Runnable() {

				@Override
				public void run() {
					accountsListLayout.removeComponent(c);
				}
			});
		}
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				unlicensedSplitPane.removeAccount(account);
			}
		});
		userAccountInternalObjectMap.remove(account.getAccountObject());
		// Conversations still cached for this account are taken out of the default stream view one
		// by one.
		Map<AccountConversation, Component> conversations = activeConversations.remove(account);
		if (conversations != null) {
			for (Map.Entry<AccountConversation, Component> c : conversations.entrySet()) {
				removeAccountConversationComponent(c.getKey(), c.getValue());
			}
		}
	}

	@Override
	public void activateAccount(UserAccount account) {
		// Re-selecting the same account does nothing. null is never short-circuited, so selecting
		// all accounts always reruns the full update.
		if (account != null && account.equals(activeAccount)) {
			return;
		}

		/*
		 * Use the cached account instance registered for this account object.
		 */
		if (account != null) {
			// An account that is not in the cache maps to null here, and the call then behaves
			// like selecting all accounts.
			account = userAccountInternalObjectMap.get(account.getAccountObject());
		}

		activeAccount = account;
		// The selection is persisted only while the widget is open. If the module is absent,
		// nothing is saved.
		if (isOpen()) {
			if (activeAccount == null) {
				configuration.remove("activeAccount");
			} else {
				configuration.put("activeAccount", activeAccount.getId());
			}
			DashboardClientModule dashboardClientModule = rootUI.getModule(DashboardClientModule.class);
			if (dashboardClientModule != null) {
				dashboardClientModule.save();
			}
		}

		// Caption suffix: an account named Work gives the title followed by " (Work)". It is empty
		// when all accounts are shown.
		final String accountName = activeAccount == null ? "" : " (" + activeAccount.getDisplayName() + ")";
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				setCaption(rootUI.__(I18N_KEY_MY_STREAM_TITLE) + accountName);
			}
		});

		// The account may supply its own ConversationView; otherwise the default stream is used.
		// The panel's second component is replaced only when it differs, and
		// currentConversationView follows the choice either way.
		ConversationView conversationComponent = defaultConversationView;
		if (account != null) {
			ConversationView customConvComponent = account.getConversationView(rootUI, this, UserAccount.Party.FIRST);
			if (customConvComponent != null) {
				conversationComponent = customConvComponent;
			}
		}
		if (!mainSplitPanel.getSecondComponent().equals(conversationComponent)) {
			final Component c = conversationComponent;
			rootUI.access(new Runnable() {

				@Override
				public void run() {
					mainSplitPanel.setSecondComponent(c);
				}
			});
		}
		currentConversationView = conversationComponent;

		logger.debug("Updating active account: {}", activeAccount);
		// For all accounts, every cached conversation is added to the default view, whose
		// duplicate checks skip those already shown. For one account, its conversations are added
		// and all the others removed.
		if (activeAccount == null) {
			for (final Map.Entry<UserAccount, Map<AccountConversation, Component>> entry : activeConversations.entrySet()) {
				for (final Map.Entry<AccountConversation, Component> c : entry.getValue().entrySet()) {
					addAccountConversationComponent(c.getKey(), c.getValue());
				}
			}
			rootUI.access(new Runnable() {

				@Override
				public void run() {
					allAccountsLayout.addStyleName("active");
				}
			});
		} else {
			for (final Map.Entry<UserAccount, Map<AccountConversation, Component>> entry : activeConversations.entrySet()) {
				for (final Map.Entry<AccountConversation, Component> c : entry.getValue().entrySet()) {
					if (entry.getKey().equals(activeAccount)) {
						addAccountConversationComponent(c.getKey(), c.getValue());
					} else {
						removeAccountConversationComponent(c.getKey(), c.getValue());
					}
				}
			}
			rootUI.access(new Runnable() {

				@Override
				public void run() {
					allAccountsLayout.removeStyleName("active");
				}
			});
		}

		// Listeners hear of the change only after the view and stream have been switched.
		for (ActiveUserAccountListener listener : activeAccountListeners) {
			listener.activeAccountChanged(activeAccount);
		}

		// Both row maps are restyled, so the highlight stays correct whichever list the splitter
		// shows next.
		for (final Map.Entry<UserAccount, Component> entry : expandedComponents.entrySet()) {
			rootUI.access(new Runnable() {

				@Override
				public void run() {
					if (entry.getKey().equals(activeAccount)) {
						entry.getValue().addStyleName("active");
					} else {
						entry.getValue().removeStyleName("active");
					}
				}
			});
		}

		for (final Map.Entry<UserAccount, Component> entry : compactComponents.entrySet()) {
			rootUI.access(new Runnable() {

				@Override
				public void run() {
					if (entry.getKey().equals(activeAccount)) {
						entry.getValue().addStyleName("active");
					} else {
						entry.getValue().removeStyleName("active");
					}
				}
			});
		}
	}

	@Override
	public ClientRootUI getClientApplication() {
		return rootUI;
	}

	@Override
	public ClientRootUI getApp() {
		return rootUI;
	}

	@Override
	public User getUser() {
		return currentUser;
	}

	@Override
	public UserAccount getActiveAccount() {
		return activeAccount;
	}

	/**
	 * @see com.evleren.panel.client.user.action.UserActionListener#userActionAdded(com.evleren.panel.client.user.action.UserAction)
	 */
	@Override
	public void userActionAdded(UserAction action) {
		// Only drop actions are kept. The set is guarded by its own lock because handleDrop
		// iterates it under that same lock.
		if (action instanceof UserActionDrop) {
			synchronized (dropActions) {
				dropActions.add((UserActionDrop) action);
			}
		}
	}

	/**
	 * @see com.evleren.panel.client.user.action.UserActionListener#userActionRemoved(com.evleren.panel.client.user.action.UserAction)
	 */
	@Override
	public void userActionRemoved(UserAction action) {
		if (action instanceof UserActionDrop) {
			synchronized (dropActions) {
				dropActions.remove(action);
			}
		}
	}

	/**
	 * A {@link DragAndDropComponent} extension used to handle drop events for
	 * this {@link DashboardWidget}.
	 * 
	 */
	private class UserDDComponent extends DragAndDropComponent {

		private static final long serialVersionUID = 1544314696262693558L;

		/**
		 * Constructs an instance of the {@link UserDDComponent}.
		 * 
		 * @param root
		 *            The root component to be used.
		 */
		public UserDDComponent(Component root) {
			// Accepts a dropped object of any type. The second constructor argument is passed as
			// null.
			super(new Class<?>[] { Object.class }, null);
			setSizeFull();
			setCompositionRoot(root);

			addStyleName("no-vertical-drag-hints");
			addStyleName("no-horizontal-drag-hints");
			addStyleName("no-box-drag-hints");
		}

		/**
		 * @see com.evleren.panel.vaadin.ui.DragAndDropComponent#handleDrop(com.vaadin.event.dd.DragAndDropEvent,
		 *      java.lang.Object)
		 */
		@Override
		protected void handleDrop(DragAndDropEvent event, Object object) {
			// After the base handling, each registered drop action receives the event and the
			// dropped object. This runs under the dropActions lock, so concurrent adds and removes
			// cannot change the set mid-loop.
			super.handleDrop(event, object);
			logger.debug("{}: Drop event on user: [user={},dropObject={}]", rootUI, currentUser, object);

			synchronized (dropActions) {
				for (UserActionDrop drop : dropActions) {
					drop.onDrop(event, object);
				}
			}
		}

	}

	/**
	 * @see com.evleren.panel.client.account.conversation.AccountConversationListener#accountConversationAdded(com.evleren.panel.client.account.conversation.AccountConversation)
	 */
	@Override
	public void accountConversationAdded(AccountConversation conversation) {
		logger.debug("Adding conversation to user: [user={},conv={}]", currentUser, conversation);

		// The view is built before the account check, so for an account without a cache the view
		// is built and then discarded.
		final Component view = conversation.buildView(rootUI, AccountConversation.ViewType.EXPANDED, AccountConversation.Party.FIRST, null);
		logger.debug("Adding view to cache: {}/{}", conversation.getAccount(), view);

		if (!activeConversations.containsKey(conversation.getAccount())) {
			return;
		}

		// The view is cached even when another account is selected, so selecting this account or
		// all accounts later can show it. In that case only the all-accounts status style is
		// refreshed.
		activeConversations.get(conversation.getAccount()).put(conversation, view);
		if (activeAccount != null && !conversation.getAccount().equals(activeAccount)) {
			updateAllStyles();
			return;
		}
		try {
			// Errors while showing the conversation are logged and leave the cache entry in place.
			addAccountConversationComponent(conversation, view);
			rootUI.access(new Runnable() {

				@Override
				public void run() {
					updateAllStyles();
				}
			});
		} catch (Exception e) {
			logger.error("Exception adding conversation to MyStreamDashboardWidget: ", e);
		}
	}

	private void addAccountConversationComponent(AccountConversation conversation, final Component component) {
		// The conversation view looks up the cached component and sorts it in
		defaultConversationView.addConversation(conversation);
	}

	/**
	 * Besides taking the conversation out of the stream, this recomputes the all-accounts status,
	 * since the removed conversation may have set it.
	 */
	private void removeAccountConversationComponent(AccountConversation conversation, final Component component) {
		defaultConversationView.removeConversation(conversation, component);
		updateAllStyles();
	}

	/**
	 * @see com.evleren.panel.client.account.conversation.AccountConversationListener#accountConversationUpdated(com.evleren.panel.client.account.conversation.AccountConversation)
	 */
	@Override
	public void accountConversationUpdated(AccountConversation conversation) {
		// An update may change a conversation's status priority, so the all-accounts style is
		// recomputed. The stream order is not resorted here.
		updateAllStyles();
	}

	/**
	 * @see com.evleren.panel.client.account.conversation.AccountConversationListener#accountConversationRemoved(com.evleren.panel.client.account.conversation.AccountConversation)
	 */
	@Override
	public void accountConversationRemoved(AccountConversation conversation) {
		logger.debug("Removing conversation from user: [user={},conv={}]", currentUser, conversation);

		// The view is removed from the stream only if it was cached. A repeated removal of the
		// same conversation just logs how many views remain.
		Component view = activeConversations.get(conversation.getAccount()).remove(conversation);
		if (view != null) {
			logger.debug("\tAttempting to remove view...");

			removeAccountConversationComponent(conversation, view);
		} else {
			logger.debug("\tThere are {} conversation views.", activeConversations.get(conversation.getAccount()).size());
		}
	}

	@Override
	public void addActiveAccountListener(ActiveUserAccountListener listener) {
		// Listeners are held in a HashSet, so adding the same listener twice registers it once.
		activeAccountListeners.add(listener);
	}

	@Override
	public void removeActiveAccountListener(ActiveUserAccountListener listener) {
		activeAccountListeners.remove(listener);
	}

	/**
	 * Updates the style of the top level account.
	 */
	protected void updateAllStyles() {
		// Picks the conversation with the highest status priority across every account, whichever
		// account is selected. Ties keep the first one met, e.g. priorities 2, 5, 5 pick the first
		// 5, and with no conversations at all the style is cleared.
		AccountConversation mostActive = null;
		for (Map<AccountConversation, Component> map : activeConversations.values()) {
			for (AccountConversation conv : map.keySet()) {
				if (mostActive == null || conv.getStatus().getPriority() > mostActive.getStatus().getPriority()) {
					mostActive = conv;
				}
			}
		}

		final AccountConversation finalMostActive = mostActive;
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				// The previous style is removed from both the row and the label, because the
				// collapsed mode may have changed since that style was applied.
				if (lastStyleName != null) {
					allAccountsLayout.removeStyleName(lastStyleName);
					allLabel.removeStyleName(lastStyleName);
				}
				if (finalMostActive != null) {
					lastStyleName = finalMostActive.getStatus().getStyleName();
					if (collapsed) {
						allLabel.addStyleName(lastStyleName);
					} else {
						allAccountsLayout.addStyleName(lastStyleName);
					}
				} else {
					lastStyleName = null;
				}
			}
		});
	}

	/**
	 * A {@link ItemSorter} extension to sort {@link AccountConversation}
	 * objects appropriately within the conversation stream.
	 * 
	 */
	private class ConversationSorter implements ItemSorter {
		/**
		 * Serialization identifier
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * 
		 * @see com.vaadin.data.util.ItemSorter#compare(java.lang.Object,
		 *      java.lang.Object)
		 */
		@Override
		public int compare(Object itemId1, Object itemId2) {
			// Running conversations sort before inactive ones. Within a group, newer timestamps
			// come first: o1 at 100 and o2 at 200 gives Long(200).compareTo(100) = 1, so 200 comes
			// first.
			AccountConversation o1 = (AccountConversation) itemId1;
			AccountConversation o2 = (AccountConversation) itemId2;
			if (o1.isInactive() == o2.isInactive()) {
				return new Long(o2.getTimeStamp()).compareTo(o1.getTimeStamp());
			} else {
				return o1.isInactive() ? 1 : -1;
			}

		}

		/**
		 * 
		 * @see com.vaadin.data.util.ItemSorter#setSortProperties(com.vaadin.data.Container.Sortable,
		 *      java.lang.Object[], boolean[])
		 */
		@Override
		public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {
			// Sorting is done entirely by compare.

		}
	}

	/**
	 * A {@link VerticalLayout} extension implementing the
	 * {@link ConversationView} and used by default for the
	 * {@link MyStreamDashboardWidget}. There is a single instance of this
	 * class for each {@link MyStreamDashboardWidget} instantiated.
	 * 
	 */
	private class DefaultConversationView extends VerticalLayout implements ConversationView {

		private static final long serialVersionUID = 7702496744346461420L;
		private final OverlayWrapper historyOverlay;
		private final Panel historyPanel;
		private final VerticalLayout historyLayout;
		/**
		 * Running conversations sit directly in this layout, above the history label, in sorted
		 * order, so their list index is also their component index.
		 */
		private final List<AccountConversation> runningConversations = new ArrayList<AccountConversation>();
		private final List<AccountConversation> historicalConversations = new ArrayList<AccountConversation>();
		/**
		 * Mirrors historicalConversations for membership checks. removeConversation uses it to
		 * decide which layout holds a conversation's component.
		 */
		private final Set<AccountConversation> historicalConversationsSet = new HashSet<AccountConversation>();

		/**
		 * Constructs an instance of the {@link DefaultConversationView}.
		 */
		public DefaultConversationView() {
			logger.debug("Initializing new historical conversations: {}", System.identityHashCode(historicalConversations));
			Label historyLabel = new Label(rootUI.__(I18N_KEY_HISTORY));
			historyLabel.addStyleName("h2");
			addComponent(historyLabel);

			// The overlay lays the empty-history label over the history panel while no inactive
			// conversations are listed.
			historyOverlay = new OverlayWrapper();
			historyOverlay.setSizeFull();
			addComponent(historyOverlay);
			setExpandRatio(historyOverlay, 1.0f);

			final VerticalLayout emptyLayout = new VerticalLayout();
			emptyLayout.setSizeFull();
			historyOverlay.setOverlay(emptyLayout);
			historyOverlay.setAlign(Alignment.MIDDLE_CENTER);
			historyOverlay.setOverlayAlign(Alignment.MIDDLE_CENTER);

			Label emptyLabel = new Label(rootUI.__(I18N_KEY_HISTORY_EMPTY));
			emptyLabel.setIcon(new ThemeResource("images/warning_large.png"));
			emptyLabel.setSizeUndefined();
			emptyLabel.addStyleName("empty-layout");
			emptyLayout.addComponent(emptyLabel);
			emptyLayout.setComponentAlignment(emptyLabel, Alignment.MIDDLE_CENTER);

			historyPanel = new Panel();
			historyPanel.addStyleName("light");
			historyPanel.setSizeFull();
			historyOverlay.setContent(historyPanel);

			historyLayout = new VerticalLayout();
			historyLayout.setWidth("100%");
			historyLayout.setHeight(null);
			historyPanel.setContent(historyLayout);

			updateHistoricalEmptyLabel();
		}

		/**
		 * Adds the cached view of the conversation, sorted, to the history
		 * or to the running conversations.
		 * 
		 * @param conversation
		 *            The conversation to add.
		 */
		public void addConversation(AccountConversation conversation) {
			logger.debug("Adding conversation to view: {}", conversation);
			// The component is taken from the widget's cache, so the conversation must already be
			// stored in activeConversations under its account.
			final Component c = activeConversations.get(conversation.getAccount()).get(conversation);
			// Inactive conversations go to the history and all others to the running list. The
			// duplicate checks inside the runnables make repeated adds harmless.
			if (conversation.isInactive()) {
				rootUI.access(new Runnable() {

					@Override
					public void run() {
						if (historicalConversationsSet.contains(conversation)) {
							return;
						}

						historicalConversations.add(conversation);
						historicalConversationsSet.add(conversation);
						// After sorting, the conversation's list position becomes the history
						// layout index, keeping layout and list in the same order.
						Collections.sort(historicalConversations, sorter);
						historyLayout.addComponent(c, historicalConversations.indexOf(conversation));
						updateHistoricalEmptyLabel();
					}
				});
			} else {
				rootUI.access(new Runnable() {

					@Override
					public void run() {
						if (runningConversations.contains(conversation)) {
							return;
						}

						// Example: adding timestamp 200 to running [300, 100] sorts to [300, 200,
						// 100], so the component is inserted at index 1, between the other two.
						runningConversations.add(conversation);
						Collections.sort(runningConversations, sorter);
						addComponent(c, runningConversations.indexOf(conversation));
					}
				});
			}
		}

		/**
		 * Removes a conversation and its view.
		 * 
		 * @param conversation
		 *            The conversation to remove.
		 * @param c
		 *            The view of the conversation.
		 */
		public void removeConversation(AccountConversation conversation, final Component c) {
			logger.debug("Removing conversation from view: {}", conversation);
			// The list the conversation was added to decides which list and layout the component
			// is removed from.
			rootUI.access(new Runnable() {

				@Override
				public void run() {
					// A conversation not in the history set is treated as running, whatever its
					// inactive state is now.
					if (historicalConversationsSet.contains(conversation)) {
						historicalConversations.remove(conversation);
						historicalConversationsSet.remove(conversation);
						historyLayout.removeComponent(c);
						updateHistoricalEmptyLabel();
					} else {
						runningConversations.remove(conversation);
						removeComponent(c);
					}
				}
			});
		}

		/**
		 * @see com.evleren.panel.client.account.ConversationView#forceFocus()
		 */
		@Override
		public void forceFocus() {
			// Delegates to the layout's own focus call.
			focus();
		}

		/**
		 * @see com.evleren.panel.client.account.ConversationView#getConversationViewState()
		 */
		@Override
		public Object getConversationViewState() {
			// No view state is kept, so this returns null and setConversationViewState ignores its
			// argument.
			return null;
		}

		/**
		 * @see com.evleren.panel.client.account.ConversationView#setConversationViewState(java.lang.Object)
		 */
		@Override
		public void setConversationViewState(Object state) {

		}

		private void updateHistoricalEmptyLabel() {
			// The overlay is shown exactly when the history list is empty.
			historyOverlay.setOverlayVisible(historicalConversations.size() == 0);
		}
	}

	@Override
	public ClientRootUI getRootUI() {
		return rootUI;
	}

	/**
	 * A {@link PropertyChangeListener} implementation used to switch between
	 * the main split panel and the {@link UnlicensedSplitPane} when the user's
	 * license status changes.
	 * 
	 */
	private class UserLicenseListener implements PropertyChangeListener {

		/**
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Any change of the full property re-evaluates which pane is shown.
			updateMainSplitPanel();
		}
	}

	/**
	 * A {@link HorizontalSplitPanel} used when the user is not licensed.
	 * 
	 */
	private class UnlicensedSplitPane extends HorizontalSplitPanel {

		/**
		 * The i18n key for the primary label used when the application is
		 * unlicensed.
		 */
		private static final String I18N_KEY_UNLICENSED = "com.evleren.panel.client.framework.dashboard.mystream.unlicensed";

		private static final long serialVersionUID = 1L;

		private final VerticalLayout accountLayout;
		private final Map<UserAccount, Label> accountLabels = new ConcurrentHashMap<UserAccount, Label>();

		/**
		 * Constructs and instance of the {@link UnlicensedSplitPane}.
		 */
		public UnlicensedSplitPane() {
			setSizeFull();
			setImmediate(true);
			// Uses lastSplitPosition as it stands when the pane is built in startup.
			setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);

			accountLayout = new VerticalLayout();
			accountLayout.addStyleName("account-list");
			accountLayout.addStyleName("expanded");
			accountLayout.setWidth("100%");
			accountLayout.setHeight(null);

			setFirstComponent(accountLayout);

			// This label occupies index 0 of accountLayout, which is why addAccount receives
			// positions counted from 1.
			Label allAccountsLable = new Label(rootUI.__(I18N_KEY_ALL_ACCOUNTS_LABEL));
			allAccountsLable.addStyleName("unlicensed-all");
			allAccountsLable.addStyleName("account");
			accountLayout.addComponent(allAccountsLable);

			VerticalLayout conversationLayout = new VerticalLayout();
			conversationLayout.addStyleName("stream");
			conversationLayout.setSizeFull();
			setSecondComponent(conversationLayout);

			// The unlicensed text is rendered as HTML and centred in the right-hand side.
			Label unlicenseLabel = new Label(rootUI.__(I18N_KEY_UNLICENSED), ContentMode.HTML);
			unlicenseLabel.addStyleName("unlicensed-label");
			unlicenseLabel.setSizeUndefined();
			conversationLayout.addComponent(unlicenseLabel);
			conversationLayout.setComponentAlignment(unlicenseLabel, Alignment.MIDDLE_CENTER);
		}

		/**
		 * Adds a label for the account to the account list.
		 * 
		 * @param account
		 *            The account to add.
		 * @param index
		 *            The position in the account list.
		 */
		public void addAccount(UserAccount account, int index) {
			// The label is recorded in accountLabels before the layout insertion is handed to
			// rootUI.access, so removeAccount can look it up.
			final Label accountLabel = new Label(account.getDisplayName());
			accountLabel.addStyleName("unlicensed-account");
			accountLabel.addStyleName("account");
			accountLabels.put(account, accountLabel);

			rootUI.access(new Runnable() {

				@Override
				public void run() {
					accountLayout.addComponent(accountLabel, index);
				}
			});
		}

		/**
		 * Removes the label of the account from the account list.
		 * 
		 * @param account
		 *            The account to remove.
		 */
		public void removeAccount(UserAccount account) {
			// An account that was never added has no label and is ignored.
			final Label accountLabel = accountLabels.remove(account);
			if (accountLabel != null) {
				rootUI.access(new Runnable() {

					@Override
					public void run() {
						accountLayout.removeComponent(accountLabel);
					}
				});
			}
		}
	}
}
