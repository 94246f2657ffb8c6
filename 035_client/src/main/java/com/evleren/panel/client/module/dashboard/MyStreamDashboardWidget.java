/*
 * Builds a dashboard widget that lists the current user's accounts on the left of a split panel
 * and their conversations on the right, or shows a placeholder split pane while the user's "full"
 * property is false. Account and conversation listener callbacks fill per-account maps of row
 * components and conversation views, and activateAccount uses those maps to choose which
 * conversations the default view shows and which row is marked active. Clicking the splitter
 * switches the list between expanded and compact rows. The split position and the active account
 * id are kept in the widget configuration and saved through the dashboard manager, and UI changes
 * from callbacks run inside app.access Runnables.
 */
package com.evleren.panel.client.module.dashboard;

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
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.user.action.UserAction;
import com.evleren.panel.client.user.action.UserActionDrop;
import com.evleren.panel.client.user.action.UserActionListener;
import com.evleren.panel.client.user.action.UserActionProviderManager;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;
import com.evleren.panel.vaadin.ui.OverlayWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyStreamDashboardWidget extends DashboardWidget implements UserAccountListener,
		UserActionListener, AccountConversationListener {

	private static final String I18N_KEY_MY_STREAM_TITLE = "com_evleren_panel_client_module_dashboard_MyStreamDashboardWidget_MyStreamLabel";
	private static final String I18N_KEY_ALL_ACCOUNTS_LABEL = "com_evleren_panel_client_module_dashboard_MyStreamDashboardWidget_AllAccountsLabel";
	private static final String I18N_KEY_HISTORY_EMPTY = "com.evleren.panel.client.framework.dashboard.mystream.history_empty";
	private static final long serialVersionUID = -7383838118868997429L;
	private static final Logger logger = LoggerFactory.getLogger(MyStreamDashboardWidget.class);

	public static final String NAME = "com.evleren.panel.client.module.dashboard.MyStreamDashboardWidget";

	/**
	 * Shown while the user is full: its first component is accountsListLayout and its second is
	 * the current conversation view.
	 */
	private HorizontalSplitPanel mainSplitPanel = new HorizontalSplitPanel();
	/**
	 * Shown instead of mainSplitPanel while isFull() is false; updateMainSplitPanel picks between
	 * the two.
	 */
	private UnlicensedSplitPane unlicensedSplitPane;
	/**
	 * Index 0 holds allAccountsLayout and the account rows follow in UserAccount sort order; only
	 * one row set (expanded or compact) is present at a time.
	 */
	private VerticalLayout accountsListLayout = new VerticalLayout();

	private DefaultConversationView defaultConversationView;
	private ConversationView currentConversationView;
	private Set<UserActionDrop> dropActions = new HashSet<UserActionDrop>();
	/**
	 * Keyed by getAccountObject(); activateAccount swaps any account it receives for the instance
	 * registered here, so a lookup miss means "all accounts".
	 */
	private final Map<Object, UserAccount> userAccountInternalObjectMap = new BPConcurrentHashMap<Object, UserAccount>();
	/**
	 * Conversation views per account, filled by accountConversationAdded; an account gets an entry
	 * only if it produced at least one row view in userAccountAdded.
	 */
	private final Map<UserAccount, Map<AccountConversation, Component>> activeConversations = new BPConcurrentHashMap<UserAccount, Map<AccountConversation, Component>>();
	/**
	 * Expanded and compact rows are both kept for every account, so a splitter click can rebuild
	 * the list from the other map without rebuilding views.
	 */
	private final Map<UserAccount, Component> expandedComponents = new BPConcurrentHashMap<UserAccount, Component>();
	private final Map<UserAccount, Component> compactComponents = new BPConcurrentHashMap<UserAccount, Component>();
	private UserLicenseListener userLicenseListener = new UserLicenseListener();
	/**
	 * Null means the "all accounts" row is selected and conversations of every account are shown.
	 */
	private UserAccount activeAccount;
	private HorizontalLayout allAccountsLayout;
	private Label allLabel;

	private Set<ActiveUserAccountListener> activeAccountListeners = new HashSet<ActiveUserAccountListener>();
	private final ConversationSorter sorter = new ConversationSorter();

	/**
	 * True while compact rows are shown and the splitter is locked at 35 pixels.
	 */
	private boolean collapsed = false;
	/**
	 * Status style applied by the last updateAllStyles call, remembered so the next call can
	 * remove it.
	 */
	private String lastStyleName;
	/**
	 * Pixel width of the expanded account list, restored when leaving compact mode and stored
	 * under "splitPosition".
	 */
	private int lastSplitPosition = 100;

	@Override
	public void startup(Map<String, Object> properties) {
		super.startup(properties);

		// Created here rather than at field initialisation, since its constructor reads app and
		// lastSplitPosition.
		unlicensedSplitPane = new UnlicensedSplitPane();

		setCaption(app.getLanguage().get(I18N_KEY_MY_STREAM_TITLE));
		addStyleName("my-stream-widget");
		setSizeFull();

		mainSplitPanel.setSizeFull();
		mainSplitPanel.setImmediate(true);
		mainSplitPanel.setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);
		mainSplitPanel.addSplitterClickListener(new AbstractSplitPanel.SplitterClickListener() {

			private static final long serialVersionUID = 3433376964836653999L;

			// Each click toggles the mode, clears the list and rebuilds it from the sorted map for
			// the new mode, then puts the all-accounts row back at index 0.
			public void splitterClick(AbstractSplitPanel.SplitterClickEvent event) {
				if (collapsed) {
					collapsed = false;
					accountsListLayout.removeAllComponents();
					mainSplitPanel.setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);
					mainSplitPanel.setLocked(false);
					accountsListLayout.addStyleName("expanded");
					accountsListLayout.removeStyleName("compact");

					List<UserAccount> sortedList = new ArrayList<UserAccount>(expandedComponents
					        .keySet());
					Collections.sort(sortedList);
					for (UserAccount ua : sortedList)
						accountsListLayout.addComponent(expandedComponents.get(ua));

					// The label gets back its text content and full width, undoing the compact
					// settings below.
					allLabel.setValue(app.getLanguage().get(I18N_KEY_ALL_ACCOUNTS_LABEL));
					allLabel.setContentMode(ContentMode.TEXT);
					allLabel.setWidth("100%");
					accountsListLayout.addComponent(allAccountsLayout, 0);

					// With a null active account this re-applies the all-accounts state; with a
					// non-null one the equality check at the top of activateAccount returns at
					// once.
					activateAccount(activeAccount);

				} else {
					collapsed = true;
					accountsListLayout.removeAllComponents();
					// Saved before the move to 35 pixels, so expanding again restores the width
					// the user had.
					lastSplitPosition = (int) mainSplitPanel.getSplitPosition();
					mainSplitPanel.setSplitPosition(35, Sizeable.Unit.PIXELS);
					// Locked so the narrow compact column cannot be dragged wider.
					mainSplitPanel.setLocked(true);
					accountsListLayout.removeStyleName("expanded");
					accountsListLayout.addStyleName("compact");

					List<UserAccount> sortedList = new ArrayList<UserAccount>(compactComponents
					        .keySet());
					Collections.sort(sortedList);
					for (UserAccount ua : sortedList)
						accountsListLayout.addComponent(compactComponents.get(ua));

					// In compact mode the label shows only a non-breaking space as HTML;
					// updateAllStyles adds the status style to this label while collapsed.
					allLabel.setWidth("15px");
					allLabel.setValue("&nbsp;");
					allLabel.setContentMode(ContentMode.HTML);

					allLabel.addStyleName("status");
					accountsListLayout.addComponent(allAccountsLayout, 0);

					activateAccount(activeAccount);
				}
			}
		});

		mainSplitPanel.addSplitterPositionMoveListener(new AbstractSplitPanel.SplitterPositionMoveListener() {
			public void splitterPositionMove(AbstractSplitPanel.SplitterPositionMoveEvent event) {
				// Every move stores the new width in the configuration and saves the whole
				// dashboard at once.
				lastSplitPosition = (int) mainSplitPanel.getSplitPosition();
				configuration.put("splitPosition", Integer.toString(lastSplitPosition));
				app.getDashboardManager().save();
			}
		});
		// Puts either mainSplitPanel or the placeholder into the widget, depending on isFull().
		updateMainSplitPanel();

		accountsListLayout.setWidth("100%");
		// A null height leaves the layout undefined in height, so it grows with the number of
		// rows.
		accountsListLayout.setHeight(null);
		accountsListLayout.setMargin(new MarginInfo(false));
		accountsListLayout.addStyleName("account-list");
		accountsListLayout.addStyleName("expanded");
		mainSplitPanel.setFirstComponent(accountsListLayout);

		allAccountsLayout = new HorizontalLayout();
		allAccountsLayout.setWidth("100%");
		allAccountsLayout.setHeight("20px");
		allAccountsLayout.addStyleName("account");
		allAccountsLayout.addStyleName("active");
		// Clicking the all-accounts row clears the selection, which shows the conversations of
		// every account.
		allAccountsLayout.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
			private static final long serialVersionUID = -8151003521820863058L;

			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				activateAccount(null);
			}
		});
		// Added before any account row exists, so it stays at index 0, which the +1 offsets in
		// userAccountAdded rely on.
		accountsListLayout.addComponent(allAccountsLayout);

		allLabel = new Label(app.getLanguage().get(I18N_KEY_ALL_ACCOUNTS_LABEL));
		allLabel.setDescription(app.getLanguage().get(I18N_KEY_ALL_ACCOUNTS_LABEL));
		allLabel.setWidth("100%");
		allLabel.addStyleName("account-name");
		allAccountsLayout.addComponent(allLabel);
		allAccountsLayout.setComponentAlignment(allLabel, Alignment.MIDDLE_LEFT);
		// Expand ratio 1 lets the label take all width left in the row.
		allAccountsLayout.setExpandRatio(allLabel, 1);

		defaultConversationView = new DefaultConversationView();
		defaultConversationView.setImmediate(true);
		defaultConversationView.setSizeFull();
		defaultConversationView.addStyleName("stream");
		mainSplitPanel.setSecondComponent(defaultConversationView);
		// The default view is current until activateAccount finds an account that supplies its own
		// view.
		currentConversationView = defaultConversationView;
	}

	@Override
	public void open() {
		logger.debug("{}: Opening...", this);
		super.open();
		// Registration leads the providers to call userAccountAdded and userActionAdded; the
		// property listener re-picks the panel whenever "full" changes.
		UserAccountProviderManager.registerListener(app.getCurrentUser(), this);
		UserActionProviderManager.listenerRegistered(app.getCurrentUser(), this);
		app.getCurrentUser().addPropertyChangeListener("full", userLicenseListener);
	}

	@Override
	public void close() {
		logger.debug("{}: Closing...", this);
		super.close();
		// Undoes each registration made in open, with the same user and listener objects.
		UserAccountProviderManager.unregisterListener(app.getCurrentUser(), this);
		UserActionProviderManager.listenerUnregistered(app.getCurrentUser(), this);
		app.getCurrentUser().removePropertyChangeListener("full", userLicenseListener);
	}

	@Override
	public String getTitle() {
		return app.getLanguage().get(I18N_KEY_MY_STREAM_TITLE);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected void applyConfig() {
		super.applyConfig();
		// Integer.parseInt throws NumberFormatException if the stored value is not a whole number.
		if (configuration.containsKey("splitPosition")) {
			lastSplitPosition = Integer.parseInt(configuration.get("splitPosition"));
			mainSplitPanel.setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);
		}

		// Only accounts already registered can match here; an account that arrives later is
		// activated by the id check in userAccountAdded.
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
		// isFull() is read before the Runnable is queued, so the panel chosen is the one for the
		// value at call time.
		final boolean full = app.getCurrentUser().isFull();
		app.access(new Runnable() {
			@Override
			public void run() {
				// The widget holds exactly one child, replaced whole on each call.
				removeAllComponents();
				addComponent(full ? mainSplitPanel : unlicensedSplitPane);
			}
		});
	}

	public ConversationView getCurrentConversationView() {
		return currentConversationView;
	}

	@Override
	public void userAccountAdded(final UserAccount account) {
		// Registered before the views are built, so activateAccount can map this account even if
		// view building throws.
		userAccountInternalObjectMap.put(account.getAccountObject(), account);
		try {
			logger.debug("Adding account to user: {}", account);
			// buildView may return null for either mode, in which case that mode gets no row for
			// this account.
			final Component expandedView = account.buildView(app, this,
			        UserAccount.ViewType.EXPANDED, UserAccount.Party.FIRST);
			final Component collapsedView = account.buildView(app, this,
			        UserAccount.ViewType.COMPACT, UserAccount.Party.FIRST);

			int insertIndex = 0;

			// Position 0 of the account list holds the "all accounts" row, hence index + 1
			if (expandedView != null) {
				expandedView.addStyleName("account");

				expandedComponents.put(account, expandedView);
				if (!collapsed) {
					List<UserAccount> sortedList = new ArrayList<UserAccount>(expandedComponents
					        .keySet());
					Collections.sort(sortedList);
					// Example: sorted keys [A, B, C] and B is added, so indexOf gives 1 and the
					// row goes to position 2, after the all-accounts row and A.
					insertIndex = sortedList.indexOf(account);
					final int index = insertIndex;
					app.access(new Runnable() {
						@Override
						public void run() {
							accountsListLayout.addComponent(expandedView, index + 1);
						}
					});
				}
			}

			if (collapsedView != null) {
				collapsedView.addStyleName("account");
				compactComponents.put(account, collapsedView);
				if (collapsed) {
					List<UserAccount> sortedList = new ArrayList<UserAccount>(compactComponents
					        .keySet());
					Collections.sort(sortedList);
					insertIndex = sortedList.indexOf(account);

					final int index = insertIndex;
					app.access(new Runnable() {
						@Override
						public void run() {
							accountsListLayout.addComponent(collapsedView, index + 1);
						}
					});
				}
			}

			// insertIndex comes from whichever branch last computed it, or stays 0 if neither
			// inserted; the placeholder list also holds its all-accounts label at index 0, hence
			// the +1.
			unlicensedSplitPane.addAccount(account, insertIndex + 1);

			// Accounts with no row view get no conversation map and this widget is not registered
			// for their conversations.
			if (!(expandedView == null && collapsedView == null)) {
				logger.debug("Adding account to active conversations.");
				activeConversations.put(account, new BPConcurrentHashMap<AccountConversation, Component>());
				account.registerAccountConversationListener(this);
			}

			// Re-selects the account saved under "activeAccount" once it arrives; equals on the id
			// returns false when no id is stored.
			if (account.getId().equals(configuration.get("activeAccount")))
				activateAccount(account);

		} catch (Exception e) {
			logger.error("Exception adding user account to MyStreamDashboardWidget: ", e);
		}
	}

	@Override
	public void userAccountRemoved(final UserAccount account) {
		logger.debug("Removing account from user: {}", account);
		// Unregistered first, so no new conversations of this account arrive while it is being
		// taken apart.
		account.unregisterAccountConversationListener(this);

		// Falls back to all accounts before the views go, so listeners and the caption stop naming
		// this account.
		if (account.equals(activeAccount))
			activateAccount(null);

		final Component expandedView = expandedComponents.remove(account);
		if (expandedView != null) {
			app.access(new Runnable() {
				@Override
				public void run() {
					accountsListLayout.removeComponent(expandedView);
				}
			});
		}
		final Component collapsedView = compactComponents.remove(account);
		if (collapsedView != null)
			app.access(new Runnable() {
				@Override
				public void run() {
					accountsListLayout.removeComponent(collapsedView);
				}
			});

		app.access(new Runnable() {
			@Override
			public void run() {
				unlicensedSplitPane.removeAccount(account);
			}
		});

		// Each conversation view of the removed account is taken out of the default view, which
		// also refreshes the all-accounts status style.
		userAccountInternalObjectMap.remove(account.getAccountObject());
		Map<AccountConversation, Component> removedConversations = activeConversations.remove(account);
		if (removedConversations != null) {
			for (Map.Entry<AccountConversation, Component> c : removedConversations.entrySet())
				removeAccountConversationComponent(c.getKey(), c.getValue());
		}
	}

	@Override
	public void activateAccount(UserAccount account) {
		// Reselecting the current account does nothing; a null argument always runs the full
		// update.
		if (account != null && account.equals(activeAccount))
			return;
		if (account != null)
			account = userAccountInternalObjectMap.get(account.getAccountObject());
		activeAccount = account;
		// The selection is persisted only while the widget is open; otherwise only the in-memory
		// state changes.
		if (isOpen()) {
			if (activeAccount == null)
				configuration.remove("activeAccount");
			else
				configuration.put("activeAccount", activeAccount.getId());
			app.getDashboardManager().save();
		}

		// Example: an active account named "Work" gives the caption title followed by " (Work)";
		// with no active account only the title is shown.
		final String accountName = activeAccount == null ? "" : new StringBuilder(" (").append(
		        activeAccount.getDisplayName()).append(")").toString();
		app.access(new Runnable() {
			@Override
			public void run() {
				setCaption(new StringBuilder(String.valueOf(app.getLanguage().get(I18N_KEY_MY_STREAM_TITLE)))
				        .append(accountName).toString());
			}
		});

		// The account may supply its own conversation view; a null result keeps the default one.
		ConversationView conversationComponent = defaultConversationView;
		if (account != null) {
			ConversationView customConvComponent = account.getConversationView(app, this,
			        UserAccount.Party.FIRST);
			if (customConvComponent != null)
				conversationComponent = customConvComponent;
		}

		// The second component is replaced only when a different view is chosen, which avoids
		// re-attaching the same component.
		if (!mainSplitPanel.getSecondComponent().equals(conversationComponent)) {
			final Component c = (Component) conversationComponent;
			app.access(new Runnable() {
				@Override
				public void run() {
					mainSplitPanel.setSecondComponent(c);
				}
			});
		}
		currentConversationView = conversationComponent;

		logger.debug("Updating active account: {}", activeAccount);

		// With no active account every cached conversation is added; otherwise only the active
		// account's conversations are added and all others are removed from the default view.
		if (activeAccount == null) {
			for (Map.Entry<UserAccount, Map<AccountConversation, Component>> entry : activeConversations
			        .entrySet()) {
				for (Map.Entry<AccountConversation, Component> c : entry.getValue().entrySet())
					addAccountConversationComponent(c.getKey(), c.getValue());
			}
			app.access(new Runnable() {
				@Override
				public void run() {
					allAccountsLayout.addStyleName("active");
				}
			});
		} else {
			for (Map.Entry<UserAccount, Map<AccountConversation, Component>> entry : activeConversations
			        .entrySet()) {
				for (Map.Entry<AccountConversation, Component> c : entry.getValue().entrySet()) {
					if (entry.getKey().equals(activeAccount))
						addAccountConversationComponent(c.getKey(), c.getValue());
					else
						removeAccountConversationComponent(c.getKey(), c.getValue());
				}
			}
			app.access(new Runnable() {
				@Override
				public void run() {
					allAccountsLayout.removeStyleName("active");
				}
			});
		}

		// Listeners are told only after the views and caption have been switched.
		for (ActiveUserAccountListener listener : activeAccountListeners)
			listener.activeAccountChanged(activeAccount);

		// Both the expanded and the compact rows are updated, so the row set not on screen is
		// already correct when the splitter switches modes.
		for (final Map.Entry<UserAccount, Component> entry : expandedComponents.entrySet()) {
			app.access(new Runnable() {
				@Override
				public void run() {
					if (entry.getKey().equals(activeAccount))
						entry.getValue().addStyleName("active");
					else
						entry.getValue().removeStyleName("active");
				}
			});
		}
		for (final Map.Entry<UserAccount, Component> entry : compactComponents.entrySet()) {
			app.access(new Runnable() {
				@Override
				public void run() {
					if (entry.getKey().equals(activeAccount))
						entry.getValue().addStyleName("active");
					else
						entry.getValue().removeStyleName("active");
				}
			});
		}
	}

	@Override
	public ClientRootUI getClientApplication() {
		return app;
	}

	@Override
	public ClientRootUI getApp() {
		return app;
	}

	@Override
	public User getUser() {
		return app.getCurrentUser();
	}

	@Override
	public UserAccount getActiveAccount() {
		return activeAccount;
	}

	@Override
	public void userActionAdded(UserAction action) {
		if (action instanceof UserActionDrop) {
			// dropActions is a plain HashSet, so every access, including the loop in handleDrop,
			// holds its lock.
			synchronized (dropActions) {
				dropActions.add((UserActionDrop) action);
			}
		}
	}

	@Override
	public void userActionRemoved(UserAction action) {
		if (action instanceof UserActionDrop) {
			synchronized (dropActions) {
				dropActions.remove(action);
			}
		}
	}

	/**
	 * Drag-and-drop wrapper around a root component that accepts any Object and passes each drop
	 * to every registered drop action.
	 */
	private class UserDDComponent extends DragAndDropComponent {
		private static final long serialVersionUID = 1544314696262693558L;

		public UserDDComponent(Component root) {
			// Object.class as the one accepted class lets drops of any type through.
			super(new Class[] { Object.class }, null);
			setSizeFull();
			setCompositionRoot(root);

			addStyleName("no-vertical-drag-hints");
			addStyleName("no-horizontal-drag-hints");
			addStyleName("no-box-drag-hints");
		}

		@Override
		protected void handleDrop(DragAndDropEvent event, Object object) {
			super.handleDrop(event, object);
			logger.debug("{}: Drop event on user: [user={},dropObject={}]", app, app
			        .getCurrentUser(), object);
			synchronized (dropActions) {
				// Drop actions run while the lock is held, so a concurrent add or remove waits
				// until all have run.
				for (UserActionDrop drop : dropActions)
					drop.onDrop(event, object);
			}
		}
	}

	@Override
	public void accountConversationAdded(final AccountConversation conversation) {
		logger.debug("Adding conversation to user: [user={},conv={}]", app.getCurrentUser(),
		        conversation);

		// Only the expanded view is built; the view is cached even if its account is not active,
		// so selecting that account later can show it.
		final Component view = conversation.buildView(app, AccountConversation.ViewType.EXPANDED,
		        AccountConversation.Party.FIRST, null);
		logger.debug("Adding view to cache: {}/{}", conversation.getAccount(), view);
		// Must be cached before addAccountConversationComponent, since the default view looks the
		// component up in this map rather than using the argument.
		activeConversations.get(conversation.getAccount()).put(conversation, view);
		// A conversation of an inactive account stays hidden, but the styles are still updated
		// because the all-accounts status covers every account.
		if (activeAccount != null && !conversation.getAccount().equals(activeAccount)) {
			updateAllStyles();
			return;
		}

		try {
			addAccountConversationComponent(conversation, view);
		} catch (Exception e) {
			logger.error("Exception adding conversation to MyStreamDashboardWidget: ", e);
		}

		updateAllStyles();
	}

	/**
	 * The component argument is not used; addConversation fetches the view from
	 * activeConversations.
	 */
	private void addAccountConversationComponent(AccountConversation conversation,
	        Component component) {
		defaultConversationView.addConversation(conversation);
	}

	/**
	 * Each removal refreshes the status style, since the removed conversation may have been the
	 * highest-priority one.
	 */
	private void removeAccountConversationComponent(AccountConversation conversation,
	        Component component) {
		defaultConversationView.removeConversation(conversation, component);
		updateAllStyles();
	}

	@Override
	public void accountConversationUpdated(AccountConversation conversation) {
		updateAllStyles();
	}

	@Override
	public void accountConversationRemoved(AccountConversation conversation) {
		logger.debug("Removing conversation from user: [user={},conv={}]", app.getCurrentUser(),
		        conversation);
		// Removing from the cache first means a later activateAccount will not show this
		// conversation again.
		Component view = activeConversations.get(conversation.getAccount()).remove(conversation);

		if (view != null) {
			logger.debug("\tAttempting to remove view...");
			removeAccountConversationComponent(conversation, view);

		} else {
			logger.warn("\tView for conversation not found!");
			logger.debug("\tThere are {} conversation views.", activeConversations.get(
			        conversation.getAccount()).size());
		}
	}

	@Override
	public void addActiveAccountListener(ActiveUserAccountListener listener) {
		activeAccountListeners.add(listener);
	}

	@Override
	public void removeActiveAccountListener(ActiveUserAccountListener listener) {
		activeAccountListeners.remove(listener);
	}

	/**
	 * Finds the conversation with the highest status priority across every account, whether shown
	 * or not; with equal priorities the first one found wins.
	 */
	protected void updateAllStyles() {
		AccountConversation mostActive = null;
		for (Map<AccountConversation, Component> map : activeConversations.values()) {
			for (AccountConversation conv : map.keySet()) {
				if (mostActive == null
				        || conv.getStatus().getPriority() > mostActive.getStatus().getPriority())
					mostActive = conv;
			}
		}
		// The old style is removed from both the row and the label, since the mode may have
		// changed since it was added.
		if (lastStyleName != null) {
			final String oldStyleName = lastStyleName;
			app.access(new Runnable() {
				@Override
				public void run() {
					allAccountsLayout.removeStyleName(oldStyleName);
					allLabel.removeStyleName(oldStyleName);
				}
			});
		}
		// Example: conversations with priorities 1 and 3 give the style of the priority-3 one,
		// placed on the label when collapsed and on the row otherwise.
		if (mostActive != null) {
			lastStyleName = mostActive.getStatus().getStyleName();
			final String newStyleName = lastStyleName;
			app.access(new Runnable() {
				@Override
				public void run() {
					if (collapsed)
						allLabel.addStyleName(newStyleName);
					else
						allAccountsLayout.addStyleName(newStyleName);
				}
			});
		} else
			lastStyleName = null;
	}

	/**
	 * Orders conversations with active ones first and, within each group, the newest timestamp
	 * first; setSortProperties ignores its input, so the order is fixed.
	 */
	private class ConversationSorter implements ItemSorter {
		private static final long serialVersionUID = 1L;

		public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {
		}

		@Override
		public int compare(Object itemId1, Object itemId2) {
			AccountConversation o1 = (AccountConversation) itemId1;
			AccountConversation o2 = (AccountConversation) itemId2;
			if (o1.isInactive() == o2.isInactive())
				return new Long(o2.getTimeStamp()).compareTo(new Long(o1.getTimeStamp()));
			return o1.isInactive() ? 1 : -1;
		}
	}

	/**
	 * Running conversations are inserted above the History heading at their sorted position, while
	 * inactive ones go into a scrollable panel below it.
	 */
	private class DefaultConversationView extends VerticalLayout implements ConversationView {
		private static final long serialVersionUID = 7702496744346461420L;

		/**
		 * Shows the empty-history message over the history panel while no historical conversation
		 * exists.
		 */
		private final OverlayWrapper historyOverlay;
		private final Panel historyPanel;
		private final VerticalLayout historyLayout;

		private final List<AccountConversation> runningConversations = new ArrayList<AccountConversation>();
		private final List<AccountConversation> historicalConversations = new ArrayList<AccountConversation>();

		public DefaultConversationView() {
			logger.debug("Initializing new historical conversations: {}",
			        System.identityHashCode(historicalConversations));

			Label historyLabel = new Label("History");
			historyLabel.addStyleName("h2");
			addComponent(historyLabel);

			historyOverlay = new OverlayWrapper();
			historyOverlay.setSizeFull();
			addComponent(historyOverlay);
			// Expand ratio 1 gives the history area all height left after the heading and the
			// running conversations.
			setExpandRatio(historyOverlay, 1f);

			VerticalLayout emptyLayout = new VerticalLayout();
			emptyLayout.setSizeFull();
			historyOverlay.setOverlay(emptyLayout);
			historyOverlay.setAlign(Alignment.MIDDLE_CENTER);
			historyOverlay.setOverlayAlign(Alignment.MIDDLE_CENTER);

			Label emptyLabel = new Label(app.getLanguage().get(I18N_KEY_HISTORY_EMPTY));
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

		public void addConversation(final AccountConversation conversation) {
			logger.debug("Adding conversation to view: {}", conversation);
			// The component comes from activeConversations, so it must be cached there before this
			// call.
			final Component c = activeConversations.get(conversation.getAccount())
			        .get(conversation);

			// The list is chosen by isInactive() at the time of the call; a conversation already
			// in that list is skipped, so repeated adds are harmless.
			if (conversation.isInactive()) {
				app.access(new Runnable() {
					@Override
					public void run() {
						if (historicalConversations.contains(conversation))
							return;
						historicalConversations.add(conversation);
						Collections.sort(historicalConversations, sorter);
						// Example: after sorting, a conversation at position 1 of
						// historicalConversations is placed at index 1 of historyLayout, keeping
						// both in the same order.
						historyLayout.addComponent(c, historicalConversations
						        .indexOf(conversation));
						updateHistoricalEmptyLabel();
					}
				});
			} else {
				app.access(new Runnable() {
					@Override
					public void run() {
						if (runningConversations.contains(conversation))
							return;
						runningConversations.add(conversation);
						Collections.sort(runningConversations, sorter);
						// Running conversations share this layout with the History heading and
						// overlay, so the sorted index places them before those two components.
						addComponent(c, runningConversations.indexOf(conversation));
					}
				});
			}
		}

		public void removeConversation(final AccountConversation conversation, final Component c) {
			logger.debug("Removing conversation from view: {}", conversation);

			// The branch depends on isInactive at the time of removal; a conversation still in the
			// running list is removed from there.
			if (conversation.isInactive()) {
				app.access(new Runnable() {
					@Override
					public void run() {
						// A true return means the conversation was found in the running list, so
						// the history list and overlay are left untouched.
						if (runningConversations.remove(conversation)) {
							removeComponent(c);
							return;
						}
						historicalConversations.remove(conversation);
						historyLayout.removeComponent(c);
						updateHistoricalEmptyLabel();
					}
				});
			} else {
				app.access(new Runnable() {
					@Override
					public void run() {
						// An active conversation is only ever in the running list, so the history
						// side is not checked.
						runningConversations.remove(conversation);
						removeComponent(c);
					}
				});
			}
		}

		@Override
		public void forceFocus() {
			focus();
		}

		@Override
		public Object getConversationViewState() {
			return null;
		}

		@Override
		public void setConversationViewState(Object state) {
		}

		private void updateHistoricalEmptyLabel() {
			// The overlay is visible exactly when the history list is empty.
			historyOverlay.setOverlayVisible(historicalConversations.size() == 0);
		}
	}

	@Override
	public ClientRootUI getRootUI() {
		return app;
	}

	private class UserLicenseListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Any change of the "full" property re-picks which split panel the widget shows.
			updateMainSplitPanel();
		}

	}

	/**
	 * Placeholder shown to users who are not full: account names only on the left and a message on
	 * the right, with no conversations.
	 */
	private class UnlicensedSplitPane extends HorizontalSplitPanel {
		private static final String I18N_KEY_UNLICENSED = "com.evleren.panel.client.framework.dashboard.mystream.unlicensed";
		private static final long serialVersionUID = 1L;

		private VerticalLayout accountLayout;
		/**
		 * Labels are kept per account so removeAccount can find the one to take out.
		 */
		private Map<UserAccount, Label> accountLabels = new BPConcurrentHashMap<UserAccount, Label>();

		public UnlicensedSplitPane() {
			setSizeFull();
			setImmediate(true);
			setSplitPosition(lastSplitPosition, Unit.PIXELS);

			accountLayout = new VerticalLayout();
			accountLayout.addStyleName("account-list");
			accountLayout.addStyleName("expanded");

			accountLayout.setWidth("100%");
			accountLayout.setHeight(null);
			setFirstComponent(accountLayout);

			Label allAccountsLable = new Label(app.getLanguage().get(I18N_KEY_ALL_ACCOUNTS_LABEL));
			allAccountsLable.addStyleName("unlicensed-all");
			allAccountsLable.addStyleName("account");
			// This label stays at index 0 of accountLayout, which is why callers pass positions
			// offset by one.
			accountLayout.addComponent(allAccountsLable);

			VerticalLayout conversationLayout = new VerticalLayout();
			conversationLayout.addStyleName("stream");
			conversationLayout.setSizeFull();
			setSecondComponent(conversationLayout);

			Label unlicenseLabel = new Label(app.getLanguage().get(I18N_KEY_UNLICENSED),
			        ContentMode.HTML);
			unlicenseLabel.addStyleName("unlicensed-label");
			unlicenseLabel.setSizeUndefined();
			conversationLayout.addComponent(unlicenseLabel);
			conversationLayout.setComponentAlignment(unlicenseLabel, Alignment.MIDDLE_CENTER);
		}

		/**
		 * The index is supplied by userAccountAdded and already includes the offset for the
		 * all-accounts label.
		 */
		public void addAccount(UserAccount account, final int index) {
			final Label accountLabel = new Label(account.getDisplayName());
			accountLabel.addStyleName("unlicensed-account");
			accountLabel.addStyleName("account");
			accountLabels.put(account, accountLabel);
			app.access(new Runnable() {
				@Override
				public void run() {
					accountLayout.addComponent(accountLabel, index);
				}
			});
		}

		public void removeAccount(UserAccount account) {
			// An account never added here yields null, and then nothing is queued.
			final Label accountLabel = accountLabels.remove(account);
			if (accountLabel != null)
				app.access(new Runnable() {
					@Override
					public void run() {
						accountLayout.removeComponent(accountLabel);
					}
				});
		}
	}
}
