/*
 * Shows one user as a dashboard tile: a status icon with an HTML tooltip, licence and login border
 * styles, a popup listing the user's accounts, a row of action buttons, and a switcher over the
 * user's active account conversations. On attach, two OSGi ServiceTrackers watch component
 * factories for account providers and action providers. Each factory is instantiated with the root
 * UI and this user, and the providers push accounts, conversations and actions in through the
 * listener inner classes. Every change to the visible component goes through rootUI.access. Detach
 * undoes attach, and setMoving(true) makes both of them skip.
 */
package com.evleren.panel.client.core.dashboard.ui;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientUtils;
import com.evleren.panel.client.account.XDefaultUserAccountProvider;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.account.XUserAccountProvider;
import com.evleren.panel.client.account.conversation.XAccountConversation;
import com.evleren.panel.client.account.conversation.XAccountConversationAction;
import com.evleren.panel.client.account.filter.UserAccountFilter;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.user.action.XUserAction;
import com.evleren.panel.client.user.action.XUserActionProvider;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.SetUserStatusRequest;
import com.evleren.panel.lib.util.BidirectionalMap;
import com.evleren.panel.lib.vaadin.request.PermissibleUIRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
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
 * Extends UserComponent, which supplies the display methods used throughout (status icon, popup
 * items, button items, conversation fields, drag objects). This class decides what those methods
 * are fed and when, based on the providers, accounts and conversations it tracks.
 */
@SuppressWarnings("serial")
public class UserOverviewWidget extends UserComponent
{
    private static final long serialVersionUID = -1195401982109304885L;

    private static final Logger logger = LoggerFactory.getLogger(UserOverviewWidget.class);

    /**
     * Translation keys passed to rootUI.__. The two UnlicensedText keys are chosen by whether the
     * logged-in user is full, both in the constructor and in updateLicensed.
     */
    private static final String I18N_KEY_PERMISSION_DENIED = "com_evleren_panel_client_ClientApplication_NoPermissionNotification";
    private static final String UNLICENSED_TEXT2_I18NKEY = "com.evleren.panel.client.core.dashboard.ui.UserOverviewWidget.UnlicensedText2";
    private static final String UNLICENSED_TEXT_I18NKEY = "com.evleren.panel.client.core.dashboard.ui.UserOverviewWidget.UnlicensedText";
    private static final String USER_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_UserLabel";
    private static final String NOTE_RETURN_TIME_LABEL = "com_evleren_panel_client_module_dashboard_ui_StatusButton_NoteReturnTimeLabel";
    private static final String RETURNING_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_ReturningLabel";

    /**
     * The RootUI.
     */
    private final ClientRootUI rootUI;
    /**
     * The permissions client module of the root UI.
     */
    private final PermissionsClientModule permissions;
    /**
     * The OSGi bundle context.
     */
    private final BundleContext bundleContext;

    /**
     * Indicates whether this widget is currently being moved; attach and detach are skipped then.
     */
    private boolean moving = false;
    /**
     * The current presented user.
     */
    private final User user;
    /**
     * The current login user.
     */
    private final User currentUser;
    /**
     * The current style used for the border because of the login state.
     */
    private String currentLoginBorderStyle;
    /**
     * The UserAccountPopupItem for the user itself.
     */
    private final UserAccountPopupItem defaultUserAccountItem;
    /**
     * A reference to the default user account provider, if there is one.
     */
    private XDefaultUserAccountProvider defaultUserAccountProvider;
    /**
     * A reference to the default user account.
     */
    private XUserAccount defaultUserAccount;
    /**
     * The current set user status.
     */
    private UserStatus currentUserStatus;
    /**
     * The selected user account.
     */
    private XUserAccount selectedUserAccount;
    /**
     * The selected account conversation.
     */
    private XAccountConversation selectedAccountConversation;
    /**
     * Current user accounts filters which are applied.
     */
    private Set<UserAccountFilter> currentUserAccountFilters = new HashSet<UserAccountFilter>();
    /**
     * The current styles used on the widget because of the user statuses of its user accounts.
     */
    private Set<String> currentUserStyles = new CopyOnWriteArraySet<String>();

    /**
     * This filter will only match service instances implementing the {@link com.evleren.panel.client.account.XUserAccountProvider} interface.
     */
    private Filter userAccountFilter;
    /**
     * This maps the OSGi service references of the user account providers to the component instances for later deactivation
     */
    private final Map<ServiceReference<ComponentFactory>, ComponentInstance> userAccountProviderComponentInstances = new ConcurrentHashMap<ServiceReference<ComponentFactory>, ComponentInstance>();
    /**
     * Holds all available user account providers.
     */
    private final Set<XUserAccountProvider> userAccountProviders = new CopyOnWriteArraySet<XUserAccountProvider>();

    /**
     * This filter will only match service instances implementing the {@link com.evleren.panel.client.user.action.XUserActionProvider} interface.
     */
    private Filter userActionFilter;
    /**
     * This maps the OSGi service references of the user action providers to the component instances for later deactivation
     */
    private final Map<ServiceReference<ComponentFactory>, ComponentInstance> userActionProviderComponentInstances = new ConcurrentHashMap<ServiceReference<ComponentFactory>, ComponentInstance>();
    /**
     * Holds all available user action providers.
     */
    private final Set<XUserActionProvider> userActionProviders = new CopyOnWriteArraySet<XUserActionProvider>();

    /**
     * Maps user accounts to UserAccountPopupItem instances.
     */
    private final BidirectionalMap<XUserAccount, UserAccountPopupItem> userAccounts = new BidirectionalMap<XUserAccount, UserAccountPopupItem>();
    /**
     * Maps user actions to UserButtonItem instances.
     */
    private final Map<XUserAction, UserButtonItem> userActions = new HashMap<XUserAction, UserButtonItem>();
    /**
     * A list of user actions in the total display order.
     */
    private final List<XUserAction> userActionOrder = new ArrayList<XUserAction>();
    /**
     * Stores every user button item and its user action for quick lookup.
     */
    private final ConcurrentMap<UserButtonItem, XUserAction> userActionLookup = new ConcurrentHashMap<UserButtonItem, XUserAction>();

    /**
     * A list of all the active account conversations.
     */
    private final List<XAccountConversation> activeAccountConversations = new CopyOnWriteArrayList<XAccountConversation>();

    /**
     * Used to get the managed OSGi services from the osgi registry.
     */
    private ServiceTracker<ComponentFactory, ComponentFactory> userAccountProviderServiceTracker;
    /**
     * Tracks action provider factories. Like the account tracker above, it is created and opened
     * in attach, and closed and set to null in detach.
     */
    private ServiceTracker<ComponentFactory, ComponentFactory> userActionProviderServiceTracker;

    /**
     * PropertyChangeListener for the user status properties.
     */
    private final UserStatusListener userStatusListener = new UserStatusListener();
    /**
     * PropertyChangeListener for the user display name properties.
     */
    private final UserDisplayNameListener userDisplayNameListener = new UserDisplayNameListener();
    /**
     * CollectionChangeListener for the logins of the user.
     */
    private final UserLoginListener userLoginListener = new UserLoginListener();
    /**
     * Listens to the "full" flag on both the shown user and the logged-in user, because the
     * licensed state depends on both.
     */
    private final UserLicensedListener userLicensedListener = new UserLicensedListener();
    /**
     * Handles all changes on a user account provider.
     */
    private final UserAccountProviderListener userAccountProviderListener = new UserAccountProviderListener();
    /**
     * Handles all changes on a user action provider.
     */
    private final UserActionProviderListener userActionProviderListener = new UserActionProviderListener();
    /**
     * Handles all changes of a user account.
     */
    private final UserAccountListener userAccountListener = new UserAccountListener();
    /**
     * Handles all changes of a user action.
     */
    private final UserActionListener userActionListener = new UserActionListener();
    /**
     * Handles all changes of the selected user account.
     */
    private final SelectedUserAccountListener selectedUserAccountListener = new SelectedUserAccountListener();
    /**
     * Handles all changes of the selected account conversation.
     */
    private final SelectedAccountConversationListener selectedAccountConversationListener = new SelectedAccountConversationListener();
    /**
     * Handles all property changes on all account conversations for their weight.
     */
    private final ConversationWeightListener conversationWeightListener = new ConversationWeightListener();

    /**
     * Creates a new UserWidget for the given user.
     * 
     * @param app the root UI this widget belongs to
     * @param user the user which this widget represents
     */
    public UserOverviewWidget(final ClientRootUI app, final User user)
    {
        // rootUI is assigned first because currentUser is read from it on the next lines, and so
        // is the permissions module.
        this.rootUI = app;
        this.user = user;
        this.currentUser = rootUI.getCurrentUser();

        // The bundle context of the bundle that loaded this class is used to build the LDAP
        // filters and the service trackers in attach.
        bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        permissions = rootUI.getModule(PermissionsClientModule.class);

        // The initial unlicensed text depends only on the logged-in user. A full login user gets
        // UNLICENSED_TEXT, otherwise UNLICENSED_TEXT2. updateLicensed applies the same rule again
        // whenever a "full" flag changes.
        setUnlicensedText(currentUser.isFull() ? app.__(UNLICENSED_TEXT_I18NKEY) : app.__(UNLICENSED_TEXT2_I18NKEY));

        // The width is fixed at 200px. A null height leaves the height undefined in Vaadin, so the
        // tile grows with its content.
        this.setWidth("200px");
        this.setHeight(null);

        // allow dragging of the widget itself
        this.setDragMode(DragMode.DRAG);
        // Accepting Object.class lets a drop of any kind reach the listener below, which then
        // decides where to route it.
        this.setAcceptedDropClasses(new Class<?>[] { Object.class });
        // Routes drops by target. A drop on a button item goes to its action, and a drop on an
        // account popup item goes to that account. A drop anywhere else goes to the selected
        // account, or to the default account when none is selected. With neither account present,
        // the drop is ignored.
        this.addObjectDropListener(new ObjectDropListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void onDrop(ObjectDropEvent event)
            {
                final UserComponentItem item = event.getDropItem();
                if (item != null)
                {
                    if (item instanceof UserButtonItem)
                    {
                        // userActionLookup is filled inside the access runnable of addUserAction,
                        // so a button only resolves to its action once that runnable has run.
                        final XUserAction action = userActionLookup.get(item);
                        action.onDrop(event);
                    }
                    else if (item instanceof UserAccountPopupItem)
                    {
                        // getKey is the reverse lookup of the bidirectional map, from the visible
                        // popup item back to its account.
                        XUserAccount account = userAccounts.getKey((UserAccountPopupItem) item);
                        account.onDrop(event);
                    }
                }
                else
                {
                    if (selectedUserAccount != null)
                    {
                        // if dropped ontop of a selected user account, redirect to it
                        selectedUserAccount.onDrop(event);
                    }
                    else if (defaultUserAccount != null)
                    {
                        // otherwise redirect the drop to the default account
                        defaultUserAccount.onDrop(event);
                    }
                }

            }
        });

        // A double click on the tile follows the same routing as a drop on empty space: the
        // selected account first, then the default account.
        this.addUserComponentDoubleClickListener(new UserComponentDoubleClickListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void click(final MouseEvents.ClickEvent event)
            {
                if (selectedUserAccount != null)
                {
                    selectedUserAccount.onClick(event);
                }
                else if (defaultUserAccount != null)
                {
                    defaultUserAccount.onClick(event);
                }
            }
        });

        // A click on the status icon opens the status menu. openStatusContextMenu decides whether
        // anything is actually shown.
        this.addStatusIconClickListener(new StatusIconClickListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void click(MouseEvents.ClickEvent event)
            {
                openStatusContextMenu(event);
            }
        });

        // The popup entry for the user itself clears the selection, which brings the default
        // account back. Any other entry selects its mapped account. Because force is false,
        // clicking the entry that is already selected changes nothing.
        this.addUserAccountPopupItemClickListener(new UserAccountPopupItemClickListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void click(MouseEvents.ClickEvent event)
            {
                final UserComponentItemClickEvent itemClickEvent = (UserComponentItemClickEvent) event;
                if (itemClickEvent.getItem().equals(defaultUserAccountItem))
                {
                    setSelectedUserAccount(null, false, false);
                }
                else
                {
                    setSelectedUserAccount(userAccounts.getKey((UserAccountPopupItem) itemClickEvent.getItem()), false, false);
                }
            }
        });
        // The up button steps backwards through activeAccountConversations, and any other switcher
        // click steps forwards. Both wrap around at the ends of the list.
        this.addConvSwitcherClickListener(new ConvSwitcherClickListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void click(MouseEvents.ClickEvent event)
            {
                final ConvSwitcherClickEvent convEvent = (ConvSwitcherClickEvent) event;
                if (convEvent.isUpButton())
                    previousAccountConversation();
                else
                    nextAccountConversation();
            }
        });
        // A click on a button is delegated to the action it was created for, looked up through
        // userActionLookup.
        this.addUserButtonItemClickListener(new UserButtonItemClickListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void click(MouseEvents.ClickEvent event)
            {
                final UserButtonItem item = ((UserButtonItemClickEvent) event).getItem();
                final XUserAction userAction = userActionLookup.get(item);
                userAction.onClick(event);
            }
        });

        // Builds LDAP filters of the form (component.factory=<fully qualified interface name>), so
        // each tracker sees only the factories for its provider interface. If the syntax is
        // rejected, the error is logged and the filter fields stay null.
        try
        {
            userAccountFilter = bundleContext.createFilter("(component.factory=" + XUserAccountProvider.class.getName() + ")");
            userActionFilter = bundleContext.createFilter("(component.factory=" + XUserActionProvider.class.getName() + ")");
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Could not create filters for OSGi component factories: ", e);
        }

        // Created last, this popup entry represents the user itself, using the displayed name and
        // the translated user label. It is never put into userAccounts, so paintUserAccounts,
        // which only removes mapped items, leaves it in place. The popup click listener compares
        // against it with equals.
        defaultUserAccountItem = addUserAccountPopupItem(user.getDisplayedName(), app.__(USER_LABEL));
    }

    /**
     * Creating the osgi user account provider service tracker,
     * updating user status and User styles.
     */
    public void attach()
    {
        // super.attach runs before the moving check so Vaadin's own attach always happens, even
        // during a move.
        super.attach();

        // During a move the trackers, providers and listeners from the previous attach are still
        // in place, so setting them up again would register everything twice.
        if (moving)
            return;

        // Initialize OSGi service tracker to track service factory components
        userAccountProviderServiceTracker = new ServiceTracker<ComponentFactory, ComponentFactory>(bundleContext, userAccountFilter, new UserAccountProviderServiceCustomizer());
        userAccountProviderServiceTracker.open();

        userActionProviderServiceTracker = new ServiceTracker<ComponentFactory, ComponentFactory>(bundleContext, userActionFilter, new UserActionProviderServiceCustomizer());
        userActionProviderServiceTracker.open();

        // Should be none
        setSelectedUserAccount(null, false, false);

        // update initial state
        updateLicensed();
        updateUserStatus();
        updateLoginStyle();
        updateUserStyles();

        setSelectedAccountConversation(selectedAccountConversation);

        // add listener to presenting user full flag
        user.addPropertyChangeListener("full", userLicensedListener);

        // add listener to login user full flag
        currentUser.addPropertyChangeListener("full", userLicensedListener);

        // add listener to user status
        user.addPropertyChangeListener("userStatus", userStatusListener);

        // add listener to user logins
        user.addCollectionChangeListener("userLogin", userLoginListener);

        // add listener to display name
        final UserParameter displayNameParameter = user.getParameters().get("key", "com.evleren.panel.user.param.displayName");
        if (displayNameParameter != null)
        {
            displayNameParameter.addPropertyChangeListener("value", userDisplayNameListener);
        }
        else
        {
            logger.info("Failed to locate display name for user: {}", user);
        }

        // Sets the name once now, because the listeners only react to later changes.
        setUsername(user.getDisplayedName());

        // user name as legacy display name, the display name parameter as the new one
        user.addPropertyChangeListener("userName", userDisplayNameListener);
    }

    @SuppressWarnings("unchecked")
    public void detach()
    {
        // As in attach, super.detach always runs and the moving flag only skips the teardown that
        // follows.
        super.detach();

        if (moving)
            return;

        // Mirrors attach: the same parameter is looked up again so its listener can be removed. A
        // missing parameter is logged as a warning here.
        final UserParameter displayNameParameter = user.getParameters().get("key", "com.evleren.panel.user.param.displayName");
        if (displayNameParameter != null)
            displayNameParameter.removePropertyChangeListener("value", userDisplayNameListener);
        else
            logger.warn("Failed to locate display name user parameter user:{}", user);
        user.removePropertyChangeListener("userName", userDisplayNameListener);

        user.removeCollectionChangeListener("userLogin", userLoginListener);
        user.removePropertyChangeListener("userStatus", userStatusListener);
        // currentUserStatus holds the status object whose four properties updateUserStatus is
        // listening to. If it is null, no status listeners were ever attached to a status object.
        if (currentUserStatus != null)
        {
            currentUserStatus.removePropertyChangeListener("type", userStatusListener);
            currentUserStatus.removePropertyChangeListener("name", userStatusListener);
            currentUserStatus.removePropertyChangeListener("note", userStatusListener);
            currentUserStatus.removePropertyChangeListener("returnTime", userStatusListener);
        }
        user.removePropertyChangeListener("full", userLicensedListener);
        currentUser.removePropertyChangeListener("full", userLicensedListener);

        // Closing a ServiceTracker calls removedService for each tracked factory, which disposes
        // its provider instance and ungets the service. The trackers are set to null so the next
        // attach creates fresh ones.
        if (userAccountProviderServiceTracker != null)
        {
            userAccountProviderServiceTracker.close();
            userAccountProviderServiceTracker = null;
        }
        if (userActionProviderServiceTracker != null)
        {
            userActionProviderServiceTracker.close();
            userActionProviderServiceTracker = null;
        }

        // These loops handle any references still in the maps after the trackers closed. The
        // removal methods check containsKey first, so a reference already handled by
        // removedService is skipped. Removing while iterating a ConcurrentHashMap key set is
        // allowed.
        for (ServiceReference<ComponentFactory> serviceRef : userAccountProviderComponentInstances.keySet())
            removeUserAccountProviderServiceReference(serviceRef);

        for (ServiceReference<ComponentFactory> serviceRef : userActionProviderComponentInstances.keySet())
            removeUserActionProviderServiceReference(serviceRef);

        // Takes the account listeners off any accounts still mapped, so those accounts no longer
        // call back into a detached widget.
        for (XUserAccount account : userAccounts.keySet())
        {
            account.removeCollectionChangeListener(userAccountListener);
            account.removePropertyChangeListener(userAccountListener);
        }
    }

    public User getUser()
    {
        return user;
    }

    /**
     * While true, attach and detach only call their super methods, so trackers, providers,
     * accounts and listeners survive the component being moved. It has to be set before the
     * component is removed and cleared after it has been added again.
     */
    public void setMoving(boolean moving)
    {
        this.moving = moving;
    }

    /**
     * Updates the UI on the licensed state of the user.
     */
    private void updateLicensed()
    {
        logger.debug("Updating licensed to {}", user.isFull());

        // Example: if the shown user is full but the login user is not, the text is
        // UNLICENSED_TEXT2 and isLicensed is false. Both users must be full for the tile to count
        // as licensed.
        final String unlicensedText = currentUser.isFull() ? rootUI.__(UNLICENSED_TEXT_I18NKEY) : rootUI.__(UNLICENSED_TEXT2_I18NKEY);
        final boolean isLicensed = user.isFull() && currentUser.isFull();

        // Both values are computed outside access and captured as finals, so the runnable only
        // applies them to the component.
        rootUI.access(new Runnable()
        {
            public void run()
            {
                setUnlicensedText(unlicensedText);
                setLicensed(isLicensed);
            }
        });

        // Both style methods test the same two "full" flags, so they are recomputed whenever
        // licensing changes.
        updateUserStyles();
        updateLoginStyle();
    }

    /**
     * Determines the status of the user and sets the corresponding styles.
     */
    private void updateUserStyles()
    {
        logger.debug("Updating user styles");

        // The new style set is built in full before being compared with currentUserStyles, so the
        // UI is only touched when the set actually differs.
        final Set<String> newStyles = new CopyOnWriteArraySet<String>();

        // There are three cases. First: with active conversations and both users full, the
        // conversations are sorted in their natural order on a copy and the first one's styles
        // win. Second: with both users full and no conversations, the tile is "none" if any mapped
        // account is available and "unregistered" otherwise. Third: otherwise the tile is "none".
        // Example: both users full, no conversations, two accounts, neither available, gives
        // user-status-color-unregistered.
        if (!activeAccountConversations.isEmpty() && user.isFull() && currentUser.isFull())
        {
            // Sorting a copy leaves activeAccountConversations in its insertion order, which the
            // switcher's index and the next/previous stepping depend on.
            final List<XAccountConversation> sortList = new ArrayList<XAccountConversation>(activeAccountConversations);
            Collections.sort(sortList);
            for (final String style : sortList.get(0).getStyles())
                newStyles.add(style);
        }
        else if (user.isFull() && currentUser.isFull())
        {
            boolean available = false;

            for (XUserAccount account : userAccounts.keySet())
            {
                if (account.isAvailable())
                {
                    available = true;
                    break;
                }
            }
            newStyles.add(available ? "user-status-color-none" : "user-status-color-unregistered");
        }
        else
            newStyles.add("user-status-color-none");

        // Set equality means that, for example, a re-sort that selects a conversation with the
        // same styles leaves the component untouched.
        if (currentUserStyles.equals(newStyles))
            return;

        // New styles are added before stale ones are removed. A style present in both sets is
        // added again and then skipped by the contains check, so it is never briefly missing.
        for (final String style : newStyles)
        {
            rootUI.access(new Runnable()
            {
                public void run()
                {
                    addStyleName(style);
                }
            });
        }
        for (final String style : currentUserStyles)
        {
            if (newStyles.contains(style))
                continue;
            rootUI.access(new Runnable()
            {
                public void run()
                {
                    removeStyleName(style);
                }
            });
        }
        // The freshly built set replaces the field, so it serves as the baseline for the next
        // comparison.
        currentUserStyles = newStyles;
    }

    /**
     * Updates the UI on the login status of the user.
     */
    private void updateLoginStyle()
    {
        // remove old user login border style, if there was one
        if (currentLoginBorderStyle != null)
        {
            final String oldBorderStyle = currentLoginBorderStyle;
            rootUI.access(new Runnable()
            {
                public void run()
                {
                    removeStyleName(oldBorderStyle);
                }
            });
        }

        // Example: with at least one entry in getUserLogins and both users full, the style is
        // user-status-color-logged_in-border. With no logins, or either user not full, it is
        // user-status-color-logged_out-border. The style is removed and added again even when it
        // has not changed.
        final boolean hasLogins = !user.getUserLogins().values().isEmpty() && user.isFull() && currentUser.isFull();
        currentLoginBorderStyle = new StringBuilder("user-status-color-").append(hasLogins ? "logged_in" : "logged_out").append("-border").toString();
        final String newBorderStyle = currentLoginBorderStyle;
        rootUI.access(new Runnable()
        {
            public void run()
            {
                addStyleName(newBorderStyle);
            }
        });
    }

    /**
     * Updates the user status UI.
     */
    private void updateUserStatus()
    {
        logger.debug("Updating user status info");

        // userStatus is dereferenced right away, so this relies on the user always having a
        // status.
        final UserStatus userStatus = user.getUserStatus();

        // When the user has moved to a different status object, the listeners come off the old
        // one. Together with the block at the end of the method, this keeps the four listeners on
        // exactly the status object stored in currentUserStatus.
        if (!userStatus.equals(currentUserStatus) && currentUserStatus != null)
        {
            currentUserStatus.removePropertyChangeListener("type", userStatusListener);
            currentUserStatus.removePropertyChangeListener("name", userStatusListener);
            currentUserStatus.removePropertyChangeListener("note", userStatusListener);
            currentUserStatus.removePropertyChangeListener("returnTime", userStatusListener);
        }
        // A return time of -1 means no return time is set. The note marker appears when a note
        // exists or a return time is set.
        final boolean showNote = !userStatus.getNote().equals("") || (userStatus.getReturnTime() != -1);
        // Example: if getType() yields x and a note is set, the icon is
        // images/user_status_x_note.png. Without a note and with a return time of -1, it is
        // images/user_status_x.png.
        final String imageName = new StringBuilder("images/user_status_").append(userStatus.getType()).append(showNote ? "_note" : "").append(".png").toString();
        rootUI.access(new Runnable()
        {
            public void run()
            {
                setStatusIcon(new ThemeResource(imageName));
                setStatus(new StringBuilder("[").append(ClientUtils.getTranslatedUserStatusName(rootUI, user)).append("]").toString());
            }
        });

        // When there is no note, the tooltip stays null and the icon shows no tooltip at all.
        String description = null;
        if (showNote)
        {
            // The tooltip starts with a header holding the plain status icon (never the _note
            // variant) and the translated status name. Note and return time sections are appended
            // after it.
            description = new StringBuilder("<div class=\"user-status-tooltip\"><div class=\"status-header\"><img class=\"status-header-image\" src=\"/client/VAADIN/themes/isymphony/images/user_status_")
                    .append(user.getUserStatus().getType()).append(".png\">").append("<div class=\"status-header-text\">")
                    .append(ClientUtils.getTranslatedUserStatusName(rootUI, user)).append("</div>").append("</div>").toString();

            if (!userStatus.getNote().equals(""))
            {
                // The note is escaped before newlines become <br /> tags. Doing it the other way
                // round would escape the inserted tags into visible text.
                description += new StringBuilder("<p>").append(escapeHtml(userStatus.getNote()).replace("\n", "<br />")).append("</p>").toString();
            }
            if (userStatus.getReturnTime() != -1)
            {
                // The return time is an epoch-millisecond value, formatted with medium date and
                // time styles in the locale of the current request.
                description += rootUI.__(RETURNING_LABEL) + ":&nbsp;<span class=\"return_time\">" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, rootUI.getRequest().getLocale()).format(new Date(userStatus.getReturnTime()))
                        + "<span>";
            }
            description += "<div/>";
        }

        final String fdescription = description;
        rootUI.access(new Runnable()
        {
            public void run()
            {
                setUserStatusIconToolTip(fdescription);
            }
        });

        // A new status object gets all four listeners once, and the same object never gets them
        // twice. The old object already lost its listeners at the top of the method.
        if (!user.getUserStatus().equals(currentUserStatus))
        {
            // only add listeners once
            currentUserStatus = user.getUserStatus();
            userStatus.addPropertyChangeListener("type", userStatusListener);
            userStatus.addPropertyChangeListener("name", userStatusListener);
            userStatus.addPropertyChangeListener("note", userStatusListener);
            userStatus.addPropertyChangeListener("returnTime", userStatusListener);
        }
    }

    /**
     * Escapes user entered text so it can be put into the HTML tooltip.
     */
    private static String escapeHtml(String text)
    {
        // The ampersand is replaced first so the entities produced by the later replacements are
        // not escaped again. Example: a<b & c becomes a&lt;b &amp; c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Sets the selected user account of this user widget.
     * 
     * @param userAccount the new selected user account
     * @param force    force the update, this is needed on detaching the default user account
     * @param defaultAccount whether the default account should become unused in favor of the user.
     */
    private void setSelectedUserAccount(final XUserAccount userAccount, final boolean force, final boolean defaultAccount)
    {
        logger.debug("Setting selected user account to {}", userAccount);
        // force skips this guard. For example, addUserAccount passes force=true when the account
        // being added is the current default, so the default's drag object and actions are rebuilt
        // even though the selection stays null.
        if (!force && userAccount == selectedUserAccount)
        {
            logger.debug("Selected user account is the same, not updating. ");
            return;
        }

        // reset drag object to dragging the user widget and not the selected user account
        rootUI.access(new Runnable()
        {
            public void run()
            {
                setUserDragObject(null);
            }
        });

        // Tears down whatever was in effect. For a selected account, that is its listener, its
        // name suffix and its actions. For no selection, that is the default account's actions and
        // the selected-account listener placed on every mapped account.
        if (selectedUserAccount != null)
        {
            selectedUserAccount.removePropertyChangeListener(selectedUserAccountListener);

            rootUI.access(new Runnable()
            {
                public void run()
                {
                    setUsername(user.getDisplayedName());
                }
            });
            for (XUserAction action : selectedUserAccount.getUserAccountActions())
            {
                removeUserAction(action);
            }
        }
        else
        {
            // was the default account used?
            if (defaultUserAccount != null)
            {
                for (XUserAction action : defaultUserAccount.getUserAccountActions())
                {
                    removeUserAction(action);
                }
            }
            for (XUserAccount account : userAccounts.keySet())
            {
                account.removePropertyChangeListener(selectedUserAccountListener);
            }
        }

        // set new user account to currently selected
        selectedUserAccount = userAccount;
        if (selectedUserAccount != null)
        {
            rootUI.access(new Runnable()
            {
                public void run()
                {
                    // Example: displayed name Anna and short display name desk give the title
                    // "Anna <desk>". updateUserDisplayName builds the same format.
                    setUsername(new StringBuilder(String.valueOf(user.getDisplayedName())).append(" <").append(userAccount.getShortDisplayName()).append(">").toString());
                }
            });

            for (XUserAction action : selectedUserAccount.getUserAccountActions())
            {
                addUserAction(action);
            }

            // update the drag object of the user widget to be dragging the selected user account
            rootUI.access(new Runnable()
            {
                public void run()
                {
                    setUserDragObject(userAccount.getDragObject());
                }
            });

            // listen for changes of the selected user account
            selectedUserAccount.addPropertyChangeListener(selectedUserAccountListener);
        }
        else
        {
            // no user account is selected, so listen on all accounts and take the default user account
            for (XUserAccount account : userAccounts.keySet())
            {
                account.addPropertyChangeListener(selectedUserAccountListener);
            }
            rootUI.access(new Runnable()
            {
                public void run()
                {
                    setUsername(user.getDisplayedName());
                }
            });
            // defaultAccount=true is passed by removeUserAccount when the default account itself
            // is leaving. Its actions are then not re-added and the drag object is cleared.
            if (defaultUserAccount != null && !defaultAccount)
            {
                // load new default actions for the newly selected default account
                final Object dragObject = defaultUserAccount.getDragObject();
                rootUI.access(new Runnable()
                {
                    public void run()
                    {
                        setUserDragObject(dragObject);
                    }
                });

                for (XUserAction action : defaultUserAccount.getUserAccountActions())
                {
                    addUserAction(action);
                }
            }
            else
            {
                rootUI.access(new Runnable()
                {
                    public void run()
                    {
                        setUserDragObject(null);
                    }
                });
            }
        }
    }

    /**
     * Updates the display name and change listeners when the default account type or name is changed.
     */
    private void updateUserDisplayName()
    {
        logger.debug("Update display name for selected user account {}", selectedUserAccount);
        // The title reads "<displayed name> <short display name>" while an account is selected,
        // and just the displayed name otherwise.
        String displayName = user.getDisplayedName();
        if (selectedUserAccount != null)
            displayName += " <" + selectedUserAccount.getShortDisplayName() + ">";

        final String fdisplayName = displayName;
        final UserAccountPopupItem item = defaultUserAccountItem;

        rootUI.access(new Runnable()
        {
            public void run()
            {
                setUsername(fdisplayName);
                // The user's own popup entry is renamed as well. The runnable reads the displayed
                // name again at the time it runs.
                item.setName(user.getDisplayedName());
            }
        });
    }

    /**
     * Updates the selected account drag object.
     */
    private void updateSelectedUserAccountDragObject()
    {
        // Called only from SelectedUserAccountListener after the event source matched
        // selectedUserAccount, so selectedUserAccount is set at this point.
        logger.debug("Update drag object for selected user account {} to {}", selectedUserAccount, selectedUserAccount.getDragObject());

        final Object dragObject = selectedUserAccount.getDragObject();
        rootUI.access(new Runnable()
        {
            public void run()
            {
                setUserDragObject(dragObject);
            }
        });
    }

    /**
     * Changes the selected account conversation of the user widget.
     * 
     * @param accountConversation the new account conversation
     */
    private void setSelectedAccountConversation(final XAccountConversation accountConversation)
    {
        logger.debug("{}: Setting selected account conversation to {}", user.getUserName(), accountConversation);
        // An identity comparison: selecting the conversation that is already selected changes
        // nothing and does not refresh the switcher.
        if (selectedAccountConversation == accountConversation)
            return;

        // The current conversation styles are copied before being removed one by one. The removals
        // run in queued access runnables, so iterating the live collection would not be reliable.
        final Set<String> oldStyles = new HashSet<String>(getConvStyles());
        for (final String style : oldStyles)
        {
            rootUI.access(new Runnable()
            {
                public void run()
                {
                    removeConvStyle(style);
                }
            });
        }
        // Removes every XAccountConversationAction from the button row, not just the old
        // conversation's actions. The order list is copied because removeUserAction modifies it.
        if (selectedAccountConversation != null)
        {
            selectedAccountConversation.removeCollectionChangeListener(selectedAccountConversationListener);
            selectedAccountConversation.removePropertyChangeListener(selectedAccountConversationListener);
            // remove all account conversation actions
            final Set<XUserAction> oldActions = new HashSet<XUserAction>(userActionOrder);
            for (XUserAction action : oldActions)
            {
                if (action instanceof XAccountConversationAction)
                {
                    removeUserAction(action);
                }
            }
        }
        else
        {
            logger.debug("{}: Selected conversation was null already, can't do anything with it. ", user.getUserName());
        }

        selectedAccountConversation = accountConversation;
        if (accountConversation != null)
        {
            // Besides the conversation's own styles, user-conversation-active marks that a
            // conversation is shown. The null branch below removes it.
            rootUI.access(new Runnable()
            {
                public void run()
                {
                    for (final String style : accountConversation.getStyles())
                    {
                        addConvStyle(style);
                    }
                    addConvStyle("user-conversation-active");

                    setConvName(accountConversation.getDisplayName());

                    // A start time of -1 marks a conversation without a start time, and it is
                    // passed on as -1.
                    if (accountConversation.getConversationStartTime() == -1)
                        setConvStartTime(-1);
                    else
                        setConvStartTime(accountConversation.getConversationStartTime());

                    setConvDragObject(accountConversation.getDragObject());
                }
            });
            // The conversation's actions join the same ordered button row as account and provider
            // actions. Their position comes from the sort in addUserAction.
            for (XUserAction action : accountConversation.getAccountConversationActions())
            {
                addUserAction(action);
            }
            selectedAccountConversation.addCollectionChangeListener(selectedAccountConversationListener);
            selectedAccountConversation.addPropertyChangeListener(selectedAccountConversationListener);
        }
        else
        {
            rootUI.access(new Runnable()
            {
                public void run()
                {
                    removeConvStyle("user-conversation-active");

                    setConvDragObject(null);
                    setConvName("");
                    setConvStartTime(-1);
                }
            });
        }

        // Refreshed after every real change of selection, so the "n." counter follows the selected
        // conversation.
        updateConversationSwitcher();
    }

    /**
     * Used only for style events from the selected conversation. The two helpers only queue the
     * change on the UI and do not touch currentUserStyles.
     */
    private void addSelectedAccountConversationStyle(final String style)
    {
        logger.debug("Adding selected account conversation style {}", style);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                addConvStyle(style);
            }
        });
    }

    private void removeSelectedAccountConversationStyle(final String style)
    {
        logger.debug("Removing selected account conversation style {}", style);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                removeConvStyle(style);
            }
        });
    }

    /**
     * Select the next account conversation which is in the order of the active account conversation list.
     */
    private void nextAccountConversation()
    {
        logger.debug("Selecting next account conversation");
        // Stepping needs a current selection to start from. With nothing selected or no
        // conversations, the click does nothing.
        if (selectedAccountConversation == null || activeAccountConversations.isEmpty())
            return;

        // Example: with three conversations and the selection at index 2, nextIndex is 3, which is
        // beyond the last index 2, so it wraps to 0. A selection missing from the list gives
        // indexOf -1, which becomes 0.
        int nextIndex = activeAccountConversations.indexOf(selectedAccountConversation) + 1;
        nextIndex = activeAccountConversations.size() - 1 < nextIndex ? 0 : nextIndex;

        setSelectedAccountConversation(activeAccountConversations.get(nextIndex));
    }

    /**
     * Select the previous account conversation which is in the order of the active account conversation list.
     */
    private void previousAccountConversation()
    {
        logger.debug("Selecting previous account conversation");
        if (selectedAccountConversation == null || activeAccountConversations.isEmpty())
            return;

        // Example: with three conversations and the selection at index 0, prevIndex is -1 and
        // wraps to 2. A selection missing from the list gives -2, which also wraps to the last
        // entry.
        int prevIndex = activeAccountConversations.indexOf(selectedAccountConversation) - 1;
        prevIndex = prevIndex < 0 ? activeAccountConversations.size() - 1 : prevIndex;

        setSelectedAccountConversation(activeAccountConversations.get(prevIndex));
    }

    /**
     * Adds an active account conversation to the widget.
     * 
     * @param accountConversation the new active account conversation.
     */
    private void addActiveAccountConversation(final XAccountConversation accountConversation)
    {
        // The newest conversation goes to the front and becomes selected, so the switcher shows
        // "1." for it. Older conversations move one place back.
        logger.debug("Adding active account conversation {}", accountConversation);
        // add to start of the list
        activeAccountConversations.add(0, accountConversation);
        // select the newly added account conversation
        setSelectedAccountConversation(accountConversation);
        // Conversations decide the tile colour in updateUserStyles, so the colour is recomputed
        // after every addition.
        updateUserStyles();

        updateConversationSwitcher();

        // listen for change of weight
        accountConversation.addPropertyChangeListener(conversationWeightListener);
    }

    /**
     * Removes an active account conversation.
     * 
     * @param accountConversation the account conversation which is no longer active.
     */
    private void removeActiveAccountConversation(final XAccountConversation accountConversation)
    {
        logger.debug("{}: Removing active account conversation {}", user.getUserName(), accountConversation);

        // The weight listener comes off before the removal, so a late weight event cannot recolour
        // the tile from a conversation that is gone.
        accountConversation.removePropertyChangeListener(conversationWeightListener);

        activeAccountConversations.remove(accountConversation);

        // was the active account conversation removed?
        if (accountConversation.equals(selectedAccountConversation))
        {
            setSelectedAccountConversation(activeAccountConversations.isEmpty() ? null : activeAccountConversations.get(0));
        }
        updateUserStyles();
        updateConversationSwitcher();
    }

    /**
     * Updates the ui on account conversations changes.
     */
    private void updateConversationSwitcher()
    {
        // Captures the live list and the selection as it is at call time. The runnable reads the
        // list size and index when it runs. Example: with three conversations and the selection at
        // index 1, it shows "2." and the switcher. With one conversation, it shows "" and hides
        // the switcher.
        final List<XAccountConversation> conversations = activeAccountConversations;
        final XAccountConversation selectedAccountConversation = this.selectedAccountConversation;
        rootUI.access(new Runnable()
        {
            public void run()
            {
                if (conversations.size() > 1)
                {
                    setConvCount(new StringBuilder(String.valueOf(conversations.indexOf(selectedAccountConversation) + 1)).append(".").toString());
                    setConvSwitcherVisible(true);
                }
                else
                {
                    setConvCount("");
                    setConvSwitcherVisible(false);
                }
            }
        });
    }

    /**
     * Sets the display name of the account conversation.
     * 
     * @param displayName the new display name
     */
    private void setAccountConversationDisplayName(final XAccountConversation conversation, final String displayName)
    {
        // The conversation argument is only logged. The method is reached only through
        // SelectedAccountConversationListener, which is registered on the selected conversation
        // alone, so the shared conversation fields always describe the selected one.
        logger.debug("Setting display name of the account conversation {} to {}", conversation, displayName);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                setConvName(displayName);
            }
        });
    }

    /**
     * Sets the drag object for the account conversation.
     * 
     * @param dragObject the new drag object
     */
    private void setAccountConversationDragObject(final XAccountConversation conversation, final Object dragObject)
    {
        // The drag object of the conversation area is separate from the user drag object set for
        // accounts, so dragging the conversation and dragging the tile carry different objects.
        logger.debug("Setting drag object of the account conversation {} to {}", conversation, dragObject);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                setConvDragObject(dragObject);
            }
        });
    }

    /**
     * Sets the start time of the account conversation.
     * 
     * @param startTime new start time
     */
    private void setAccountConversationStartTime(final XAccountConversation conversation, final long startTime)
    {
        // The start time arrives unchanged from the conversation, including -1 when it has none.
        logger.debug("Setting start time of the account conversation {} to {}", conversation, startTime);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                setConvStartTime(startTime);
            }
        });
    }

    /**
     * Called from addingService. Each widget creates its own provider instance, with "app" and
     * "user" in its properties so that the instance works for this UI and this user. getService
     * here is paired with the ungetService in the removal method. The returned factory becomes the
     * object the tracker tracks.
     */
    private ComponentFactory addUserAccountProviderServiceReference(ServiceReference<ComponentFactory> serviceRef)
    {
        logger.debug("Adding user account provider service reference {}", serviceRef);

        final Dictionary props = new Hashtable();
        props.put("app", rootUI);
        props.put("user", user);

        final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        final ComponentFactory factory = bundleContext.getService(serviceRef);

        addUserAccountProviderComponentInstance(serviceRef, factory.newInstance(props));

        return factory;
    }

    /**
     * The containsKey guard lets both the tracker's removedService and the loop in detach call
     * this for the same reference without disposing or ungetting twice.
     */
    private void removeUserAccountProviderServiceReference(ServiceReference<ComponentFactory> serviceRef)
    {
        logger.debug("Removing user account provider service reference {}", serviceRef);

        if (userAccountProviderComponentInstances.containsKey(serviceRef))
        {
            removeUserAccountProviderComponentInstance(serviceRef, userAccountProviderComponentInstances.get(serviceRef));

            final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
            bundleContext.ungetService(serviceRef);
        }
    }

    /**
     * The map entry is stored before the provider is added, so removal can find the instance even
     * if adding the provider fails part way. The cast throws ClassCastException if the instance
     * does not implement XUserAccountProvider.
     */
    private void addUserAccountProviderComponentInstance(ServiceReference<ComponentFactory> serviceRef, ComponentInstance componentInstance)
    {
        logger.debug("Adding user account provider component instance {} with service reverence {}", componentInstance, serviceRef);

        userAccountProviderComponentInstances.put(serviceRef, componentInstance);
        final XUserAccountProvider provider = (XUserAccountProvider) componentInstance.getInstance();
        addUserAccountProvider(provider);
    }

    /**
     * The provider's accounts and listeners are removed first, and the instance is disposed last,
     * so the provider is still usable while it is being detached from the widget.
     */
    private void removeUserAccountProviderComponentInstance(ServiceReference<ComponentFactory> serviceRef, ComponentInstance componentInstance)
    {
        logger.debug("Removing user account provider component instance {} with service reverence {}", componentInstance, serviceRef);

        final XUserAccountProvider provider = (XUserAccountProvider) componentInstance.getInstance();
        removeUserAccountProvider(provider);
        userAccountProviderComponentInstances.remove(serviceRef);
        componentInstance.dispose();
    }

    /**
     * Accounts are added before the default-account check, so the default's own addUserAccount
     * call does not take the force path. setDefaultUserAccount then installs its actions.
     */
    private void addUserAccountProvider(XUserAccountProvider userAccountProvider)
    {
        logger.debug("Adding user account provider {}", userAccountProvider);

        userAccountProviders.add(userAccountProvider);

        // update user accounts
        for (XUserAccount account : userAccountProvider.getUserAccounts())
            addUserAccount(account);

        // check for default account capability
        if (userAccountProvider instanceof XDefaultUserAccountProvider)
        {
            try
            {
                // Only the first default-capable provider becomes the default. A second one makes
                // this throw inside the try, the error is logged, and that provider stays attached
                // as an ordinary account provider with its listeners.
                if (defaultUserAccountProvider != null)
                    throw new Exception("Attempted to add another default extension provider when one already exists");

                final XDefaultUserAccountProvider defaultUserAccountProvider = (XDefaultUserAccountProvider) userAccountProvider;
                this.defaultUserAccountProvider = defaultUserAccountProvider;
                setDefaultUserAccount(defaultUserAccountProvider.getDefaultUserAccount());
            }
            catch (Exception e)
            {
                logger.error("Failed to set default extension", e);
            }
        }

        // handle updates of the provider
        userAccountProvider.addCollectionChangeListener(userAccountProviderListener);
        userAccountProvider.addPropertyChangeListener(userAccountProviderListener);
    }

    private void removeUserAccountProvider(XUserAccountProvider userAccountProvider)
    {
        logger.debug("Removing user account provider {}", userAccountProvider);

        // Listeners come off first so that no add or remove events from this provider interleave
        // with its teardown.
        userAccountProvider.removeCollectionChangeListener(userAccountProviderListener);
        userAccountProvider.removePropertyChangeListener(userAccountProviderListener);

        // was this the default user account provider?
        if (userAccountProvider.equals(defaultUserAccountProvider))
        {
            setDefaultUserAccount(null);
            defaultUserAccountProvider = null;
        }

        // remove all accounts from the disconnected provider
        for (XUserAccount account : userAccountProvider.getUserAccounts())
            removeUserAccount(account);
    }

    /**
     * Changes the default account of the user widget.
     * 
     * @param newDefaultUserAccount the new default account of the user widget
     */
    private void setDefaultUserAccount(final XUserAccount newDefaultUserAccount)
    {
        logger.debug("Updating default user account to {}", newDefaultUserAccount);

        // An identity guard: reporting the same default again does nothing.
        if (newDefaultUserAccount == defaultUserAccount)
            return;

        final XUserAccount oldDefaultUserAccount = defaultUserAccount;
        defaultUserAccount = newDefaultUserAccount;

        // set default as the selected when no user account is selected
        if (selectedUserAccount == null)
        {
            if (oldDefaultUserAccount != null)
            {
                // remove stuff belonging to the old default account
                rootUI.access(new Runnable()
                {
                    public void run()
                    {
                        setUserDragObject(null);
                    }
                });
                for (XUserAction action : oldDefaultUserAccount.getUserAccountActions())
                    removeUserAction(action);
            }
            if (newDefaultUserAccount != null)
            {
                // add the actions belonging to the new default account
                rootUI.access(new Runnable()
                {
                    public void run()
                    {
                        setUserDragObject(newDefaultUserAccount.getDragObject());
                    }
                });
                for (XUserAction action : newDefaultUserAccount.getUserAccountActions())
                    addUserAction(action);
            }
        }
    }

    /**
     * The same pattern as for account providers: one instance per widget, created with the UI and
     * the user, with getService paired with ungetService on removal.
     */
    private ComponentFactory addUserActionProviderServiceReference(ServiceReference<ComponentFactory> serviceRef)
    {
        logger.debug("Adding user action provider service reference {}", serviceRef);

        final Dictionary props = new Hashtable();
        props.put("app", rootUI);
        props.put("user", user);

        final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        final ComponentFactory factory = bundleContext.getService(serviceRef);

        addUserActionProviderComponentInstance(serviceRef, factory.newInstance(props));

        return factory;
    }

    /**
     * The containsKey guard makes a second removal of the same reference, from the tracker and
     * then from detach, do nothing.
     */
    private void removeUserActionProviderServiceReference(ServiceReference<ComponentFactory> serviceRef)
    {
        logger.debug("Removing user action provider service reference {}", serviceRef);

        if (userActionProviderComponentInstances.containsKey(serviceRef))
        {
            removeUserActionProviderComponentInstance(serviceRef, userActionProviderComponentInstances.get(serviceRef));

            final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
            bundleContext.ungetService(serviceRef);
        }
    }

    /**
     * The instance must implement XUserActionProvider, otherwise the cast throws before the
     * provider's actions are added.
     */
    private void addUserActionProviderComponentInstance(ServiceReference<ComponentFactory> serviceRef, ComponentInstance componentInstance)
    {
        logger.debug("Adding user action provider component instance {} with service reverence {}", componentInstance, serviceRef);

        userActionProviderComponentInstances.put(serviceRef, componentInstance);
        final XUserActionProvider provider = (XUserActionProvider) componentInstance.getInstance();
        addUserActionProvider(provider);
    }

    /**
     * The provider's actions are removed from the button row before its instance is disposed.
     */
    private void removeUserActionProviderComponentInstance(ServiceReference<ComponentFactory> serviceRef, ComponentInstance componentInstance)
    {
        logger.debug("Removing user action provider component instance {} with service reverence {}", componentInstance, serviceRef);

        final XUserActionProvider provider = (XUserActionProvider) componentInstance.getInstance();
        removeUserActionProvider(provider);
        userActionProviderComponentInstances.remove(serviceRef);
        componentInstance.dispose();
    }

    /**
     * Adds an user action provider.
     * 
     * @param userActionProvider the user action provider to be added
     */
    private void addUserActionProvider(XUserActionProvider userActionProvider)
    {
        logger.debug("Adding user action provider {}", userActionProvider);

        // Provider actions are added immediately, whatever account or conversation is selected, so
        // they stay in the row across selection changes.
        userActionProviders.add(userActionProvider);

        // add the actions of the provider
        for (XUserAction action : userActionProvider.getUserActions())
            addUserAction(action);

        // handle updates of the provider
        userActionProvider.addCollectionChangeListener(userActionProviderListener);
    }

    /**
     * Removes a user action provider.
     * 
     * @param userActionProvider the user action provider to be removed
     */
    private void removeUserActionProvider(XUserActionProvider userActionProvider)
    {
        logger.debug("Removing user action provider {}", userActionProvider);

        // Removing the listener first stops further add or remove events from this provider during
        // teardown.
        userActionProvider.removeCollectionChangeListener(userActionProviderListener);

        // remove all actions from the disconnected provider
        for (XUserAction action : userActionProvider.getUserActions())
            removeUserAction(action);
    }

    private void addUserAccount(XUserAccount userAccount)
    {
        logger.debug("Adding user account {}", userAccount);

        // check if the user account passes the filters
        if (!doesUserAccountPassFilters(userAccount))
        {
            logger.debug("Abort adding user account {}. Did not pass filters.", userAccount);
            return;
        }

        // The empty popup item is only a placeholder. paintUserAccounts replaces every mapped
        // value with the item it actually adds to the component.
        userAccounts.put(userAccount, new UserAccountPopupItem());

        // Every account item is removed and added again in sorted order, so a new account lands in
        // its sorted place.
        paintUserAccounts();

        // Each conversation is added to the front of the list and selected in turn, so the last
        // one iterated ends up selected and at index 0.
        for (XAccountConversation conversation : userAccount.getAccountConversations())
            addActiveAccountConversation(conversation);

        userAccount.addCollectionChangeListener(userAccountListener);
        userAccount.addPropertyChangeListener(userAccountListener);

        // Matches the no-selection mode of setSelectedUserAccount, in which every mapped account
        // carries the selected-account listener.
        if (selectedUserAccount == null)
        {
            userAccount.addPropertyChangeListener(selectedUserAccountListener);
        }

        // update the drag object if the new user account is the default account
        if (defaultUserAccount == userAccount)
        {
            setSelectedUserAccount(null, true, false);
        }
        // The tile becomes visible once it has at least one account. removeUserAccount and
        // filterUserAccounts hide it again when none remain.
        rootUI.access(() -> setVisible(true));
    }

    private void removeUserAccount(XUserAccount userAccount)
    {
        logger.debug("Removing user account {}", userAccount);

        // Accounts that never passed the filters were never mapped, so there is nothing to undo
        // for them.
        if (!userAccounts.containsKey(userAccount))
        {
            return;
        }

        // remove listeners from the account
        userAccount.removeCollectionChangeListener(userAccountListener);
        userAccount.removePropertyChangeListener(userAccountListener);
        // The account's conversations leave first. That may change the selected conversation and
        // the tile colour before the account itself disappears.
        for (XAccountConversation conversation : userAccount.getAccountConversations())
            removeActiveAccountConversation(conversation);

        // remove the previously added popup item
        final UserAccountPopupItem removedItem = userAccounts.getValue(userAccount);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                removeUserAccountPopupItem(removedItem);
            }
        });

        // remove the user account
        userAccounts.removeByKey(userAccount);

        // With nothing selected, this account loses the selected-account listener it got in
        // no-selection mode. If it was the default, a forced refresh with defaultAccount=true
        // drops its actions and clears the drag object. If it was the selected account instead,
        // the selection is cleared, which brings the default back.
        if (selectedUserAccount == null)
        {
            userAccount.removePropertyChangeListener(selectedUserAccountListener);
            if (userAccount.equals(defaultUserAccount))
                setSelectedUserAccount(null, true, true);
        }
        else if (userAccount.equals(selectedUserAccount))
        {
            setSelectedUserAccount(null, false, false);
        }

        // Hides the tile when no accounts are left.
        rootUI.access(() -> setVisible(userAccounts.values().size() != 0));
    }

    public void filterUserAccounts(Set<UserAccountFilter> userAccountFilters)
    {
        logger.debug("Filtering user accounts");

        // The given set is stored as is and then applied to every account of every known provider.
        // Example: a filter that rejects account A removes A if it is mapped. Later passing an
        // empty set lets every account pass, so A is added back.
        currentUserAccountFilters = userAccountFilters;

        for (XUserAccountProvider provider : userAccountProviders)
        {
            for (XUserAccount userAccount : provider.getUserAccounts())
            {
                // check filter
                if (doesUserAccountPassFilters(userAccount))
                {
                    if (!userAccounts.containsKey(userAccount))
                    {
                        addUserAccount(userAccount);
                    }
                }
                else
                {
                    if (userAccounts.containsKey(userAccount))
                    {
                        removeUserAccount(userAccount);
                    }
                }
            }
        }

        // Visibility is reapplied after the whole pass, because the add and remove calls above may
        // have changed the number of mapped accounts.
        setVisible(userAccounts.values().size() != 0);
    }

    private void updateUserAccountName(final XUserAccount userAccount)
    {
        logger.debug("Update name on user account:{} to {}", userAccount, userAccount.getDisplayName());

        // The item comes from the bidirectional map, which paintUserAccounts keeps pointing at the
        // item currently shown.
        final UserAccountPopupItem item = userAccounts.getValue(userAccount);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                item.setName(userAccount.getDisplayName());
            }
        });
    }

    private void updateUserAccountType(final XUserAccount userAccount)
    {
        logger.debug("Update type on user account:{} to {}", userAccount, userAccount.getDisplayType());

        // The type appears as the second line of the popup entry, just as in paintUserAccounts.
        final UserAccountPopupItem item = userAccounts.getValue(userAccount);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                item.setType(userAccount.getDisplayType());
            }
        });
    }

    private void addStyleToUserAccount(final XUserAccount userAccount, final String style)
    {
        logger.debug("Adding style {} to user account:{}", style, userAccount);

        // Besides styling the popup item, account styles can affect the tile colour, so
        // updateUserStyles follows.
        final UserAccountPopupItem item = userAccounts.getValue(userAccount);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                item.addStyle(style);
            }
        });
        updateUserStyles();
    }

    private void removeStyleFromUserAccount(final XUserAccount userAccount, final String style)
    {
        logger.debug("Removing style {} from user account:{}", style, userAccount);

        // Mirrors the add method: the item loses the style, and the tile colour is recomputed.
        final UserAccountPopupItem item = userAccounts.getValue(userAccount);
        rootUI.access(new Runnable()
        {
            public void run()
            {
                item.removeStyle(style);
            }
        });
        updateUserStyles();
    }

    private void paintUserAccounts()
    {
        logger.debug("Painting user accounts");

        // All repainting happens in one runnable. It clears the mapped items, sorts the accounts
        // in their natural order and re-adds them, putting each new item back under the same key
        // so that later lookups reach the visible item.
        rootUI.access(new Runnable()
        {
            public void run()
            {
                // remove the existing items
                for (Map.Entry<XUserAccount, UserAccountPopupItem> entry : userAccounts.entrySet())
                    removeUserAccountPopupItem(entry.getValue());

                // sort user accounts
                final List<XUserAccount> sortList = new ArrayList<XUserAccount>(userAccounts.keySet());
                Collections.sort(sortList);

                // add the new items
                for (XUserAccount userAccount : sortList)
                {
                    // The name and type are set again after creation, so the item shows them even
                    // if the constructor-style arguments are not applied.
                    final UserAccountPopupItem item = addUserAccountPopupItem(userAccount.getDisplayName(), userAccount.getDisplayType());
                    // make sure the name and type are initialized
                    item.setName(userAccount.getDisplayName());
                    item.setType(userAccount.getDisplayType());

                    // The account's current styles are copied onto the new item, because the old
                    // item and its styles were just removed.
                    for (String style : userAccount.getStyles())
                        item.addStyle(style);

                    userAccounts.put(userAccount, item);
                }
            }
        });
    }

    /**
     * Adds a user action.
     * 
     * @param userAction the user action to be added
     */
    private void addUserAction(final XUserAction userAction)
    {
        logger.debug("{}: Adding user action {}", user.getUserName(), userAction);

        // The action is appended and the list is sorted, so its index is its place in the button
        // row. Example: with an order of a, c, adding b, which sorts between them, gives index 1,
        // and the button is inserted at position 1.
        userActionOrder.add(userAction);
        Collections.sort(userActionOrder);

        final int index = userActionOrder.indexOf(userAction);

        // listen for changes of the action
        userAction.addCollectionChangeListener(userActionListener);
        userAction.addPropertyChangeListener(userActionListener);

        // The button and both lookup maps are filled only when the runnable runs. Until then,
        // clicks, drops and updates cannot find this action.
        rootUI.access(new Runnable()
        {
            public void run()
            {
                final UserButtonItem item = insertUserButtonItem(userAction.getIcon(), index);
                item.setToolTip(userAction.getToolTip());
                for (String style : userAction.getStyles())
                    item.addStyle(style);

                userActions.put(userAction, item);
                userActionLookup.put(item, userAction);
            }
        });
    }

    /**
     * Removes a user action.
     * 
     * @param userAction the user action to be removed
     */
    private void removeUserAction(final XUserAction userAction)
    {
        logger.debug("{}: Removing user action {}", user.getUserName(), userAction);

        // The listeners come off immediately, while the button itself is removed in a queued
        // runnable.
        userAction.removeCollectionChangeListener(userActionListener);
        userAction.removePropertyChangeListener(userActionListener);

        userActionOrder.remove(userAction);

        rootUI.access(new Runnable()
        {
            public void run()
            {
                // The null check covers actions whose button was never created, for example when
                // the add runnable has not run yet.
                final UserButtonItem item = userActions.remove(userAction);
                if (item != null)
                {
                    userActionLookup.remove(item);
                    removeUserButtonItem(item);
                }
            }
        });
    }

    /**
     * Updates the icon on an user action.
     * 
     * @param userAction the user action to be updated
     */
    private void updateUserActionIcon(final XUserAction userAction)
    {
        logger.debug("Updating icon on user action {} to {}", userAction, userAction.getIcon());

        rootUI.access(new Runnable()
        {
            public void run()
            {
                // An action without a button is skipped, so icon events that arrive before the
                // button exists are dropped.
                final UserButtonItem item = userActions.get(userAction);
                if (item != null)
                    setButtonItemIcon(item, userAction.getIcon());
            }
        });
    }

    /**
     * Updates the tool tip on an user action.
     * 
     * @param userAction the user action to be updated
     */
    private void updateUserActionToolTip(final XUserAction userAction)
    {
        logger.debug("Updating tool tip on user action {} to {}", userAction, userAction.getToolTip());

        rootUI.access(new Runnable()
        {
            public void run()
            {
                final UserButtonItem item = userActions.get(userAction);
                item.setToolTip(userAction.getToolTip());
            }
        });
    }

    /**
     * Adds a style to an user action.
     * 
     * @param userAction the user action to be changed
     * @param style      the style to be added
     */
    private void addStyleToUserAction(final XUserAction userAction, final String style)
    {
        logger.debug("Adding style: {} to user action {}", style, userAction);

        rootUI.access(new Runnable()
        {
            public void run()
            {
                final UserButtonItem item = userActions.get(userAction);
                item.addStyle(style);
            }
        });
    }

    /**
     * Removes a style from an user action.
     * 
     * @param userAction the user action to be changed
     * @param style      the style to be removed
     */
    private void removeStyleFromUserAction(final XUserAction userAction, final String style)
    {
        logger.debug("Removing style: {} from user action {}", style, userAction);

        rootUI.access(new Runnable()
        {
            public void run()
            {
                final UserButtonItem item = userActions.get(userAction);
                item.removeStyle(style);
            }
        });
    }

    /**
     * Opens the context menu for setting user status when available.
     * 
     * @param event the click event on the status icon
     */
    private void openStatusContextMenu(final MouseEvents.ClickEvent event)
    {
        // get license info
        final BaseModelClientModule baseModelClientModule = this.rootUI.getModule(BaseModelClientModule.class);
        // Without license info, clicking the status icon does nothing.
        final LicenseInfo licenseInfo = baseModelClientModule.getCoreLicenseModel().getLicenseInfo();
        if (licenseInfo == null)
            return;
        // get presence property
        String property = licenseInfo.getModuleLicenseProperty("core", "presence");
        if (property != null && Boolean.parseBoolean(property))
        {
            // no user status permission?
            if (!permissions.can("setStatus", user))
            {
                return;
            }

            // A new menu is built for every click. With automatic opening turned off, it appears
            // only through the explicit open call at the click position.
            final ContextMenu menu = new ContextMenu();
            menu.setAsContextMenuOf(this);
            menu.setOpenAutomatically(false);
            // sort and fill the context menu
            final List<UserStatus> sortList = new ArrayList<UserStatus>(rootUI.getModule(BaseModelClientModule.class).getCoreModel().getUserStatuses().values());
            Collections.sort(sortList, new Comparator<UserStatus>()
            {
                @Override
                public int compare(UserStatus o1, UserStatus o2)
                {
                    return ClientUtils.getTranslatedUserStatusName(rootUI, o1).compareTo(ClientUtils.getTranslatedUserStatusName(rootUI, o2));
                }
            });
            final Map<ContextMenu.ContextMenuItem, UserStatus> statusMap = new HashMap<>();
            for (int i = 0; i < sortList.size(); i++)
            {
                // don't show user created statuses
                final UserStatus status = sortList.get(i);
                // User-created statuses are left out of the list and do not get a menu item.
                if (status.isUserCreated())
                    continue;

                final String imageName = new StringBuilder("images/user_status_").append(status.getType()).append(".png").toString();
                final ContextMenu.ContextMenuItem item = menu.addItem(ClientUtils.getTranslatedUserStatusName(rootUI, status));
                // no user status permission?
                item.setEnabled(permissions.can("setStatus", user));
                item.setIcon(new ThemeResource(imageName));

                statusMap.put(item, status);
                // The separator goes on the item of the last sorted status, ahead of the note
                // item. If that last status is user-created, it is skipped and no separator
                // appears.
                if (i == sortList.size() - 1)
                {
                    item.setSeparatorVisible(true);
                }
            }
            // The note and return time entry has its own permission, setCustomStatus, and is shown
            // disabled when that is missing.
            final ContextMenu.ContextMenuItem noteItem = menu.addItem(rootUI.__(NOTE_RETURN_TIME_LABEL));
            noteItem.setEnabled(permissions.can("setCustomStatus", user));
            // The note item opens the note dialog. Any other item is turned back into its status
            // through statusMap and sent to the server.
            menu.addItemClickListener(new ContextMenu.ContextMenuItemClickListener()
            {
                @Override
                public void contextMenuItemClicked(ContextMenu.ContextMenuItemClickEvent event)
                {
                    final ContextMenu.ContextMenuItem clickedItem = (ContextMenu.ContextMenuItem) event.getSource();
                    if (clickedItem.equals(noteItem))
                    {
                        rootUI.addWindow(new UserStatusNoteDialog(rootUI, user));
                        return;
                    }
                    sendSetUserStatus(statusMap.get(clickedItem));
                }
            });
            menu.open(event.getClientX(), event.getClientY());
        }
    }

    /**
     * Sends a request to the core server to change the user status.
     * 
     * @param status the new user status
     */
    private void sendSetUserStatus(UserStatus status)
    {
        // The request carries the logged-in user as the actor, the shown user as the target, and
        // the chosen status.
        final SetUserStatusRequest r = new SetUserStatusRequest(currentUser, user, status);
        // Success is not announced, the error text is fixed, and the permission-denied text is
        // translated. The widget itself only changes once the user's status property changes.
        final UIRequest request = new PermissibleUIRequest()
        {
            @Override
            public String getRequestId()
            {
                // Example: a core server id of 4 gives
                // com.evleren.panel.server.core.action-4.
                return new StringBuilder("com.evleren.panel.server.core.action-").append(rootUI.getCurrentCoreServer().getId()).toString();
            }

            @Override
            public Request getRequest()
            {
                return r;
            }

            @Override
            public boolean notifyOnSuccess()
            {
                return false;
            }

            @Override
            public String getSuccessMessage()
            {
                return "";
            }

            @Override
            public String getErrorMessage()
            {
                return "Couldn't set user status";
            }

            @Override
            public String getPermissionDeniedMessage()
            {
                return rootUI.__(I18N_KEY_PERMISSION_DENIED);
            }
        };
        // Sent asynchronously, so the menu click does not wait for the server.
        rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(request);
    }

    /**
     * Checks if the user account passes all the set filters.
     * 
     * @param userAccount the user account to be checked
     * @return true if the user account passes all the filters
     */
    private boolean doesUserAccountPassFilters(XUserAccount userAccount)
    {
        // Every filter must pass, and checking stops at the first failure. An empty filter set
        // lets every account pass.
        boolean passesFilters = true;

        for (UserAccountFilter filter : currentUserAccountFilters)
        {
            if (!filter.passFilter(userAccount))
            {
                passesFilters = false;
                break;
            }
        }

        return passesFilters;
    }

    /**
     * Any of the user's "userStatus" changes, or a change to the four watched properties of the
     * current status object, rebuilds the whole status display.
     */
    private class UserStatusListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(final PropertyChangeEvent evt)
        {
            updateUserStatus();
        }
    }

    /**
     * Registered on both the display name parameter's "value" and the user's "userName". Either
     * change rebuilds the title and the user's own popup entry.
     */
    private class UserDisplayNameListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            updateUserDisplayName();
        }
    }

    /**
     * Fired by the "full" flag of either the shown user or the logged-in user.
     */
    private class UserLicensedListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(final PropertyChangeEvent event)
        {
            updateLicensed();
        }
    }

    /**
     * Any change to the user's logins recomputes the login border.
     */
    private class UserLoginListener implements CollectionChangeListener
    {
        @Override
        public void collectionChange(final CollectionChangeEvent event)
        {
            updateLoginStyle();
        }
    }

    /**
     * Only the "userAccount" collection is handled. ADD adds the account, and any other event type
     * removes it. A "defaultUserAccount" property change swaps the default.
     */
    private class UserAccountProviderListener implements CollectionChangeListener, PropertyChangeListener
    {
        @Override
        public void collectionChange(final CollectionChangeEvent event)
        {
            if (event.getCollectionName().equals("userAccount"))
            {
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    addUserAccount((XUserAccount) event.getValue());
                else
                    removeUserAccount((XUserAccount) event.getValue());
            }
        }

        public void propertyChange(PropertyChangeEvent event)
        {
            if (event.getPropertyName().equals("defaultUserAccount"))
                setDefaultUserAccount((XUserAccount) event.getNewValue());
        }
    }

    /**
     * Only the "userAction" collection is handled. ADD adds a button, and any other event type
     * removes one.
     */
    private class UserActionProviderListener implements CollectionChangeListener
    {
        @Override
        public void collectionChange(final CollectionChangeEvent event)
        {
            if (event.getCollectionName().equals("userAction"))
            {
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    addUserAction((XUserAction) event.getValue());
                else
                    removeUserAction((XUserAction) event.getValue());
            }
        }
    }

    /**
     * Name, type and availability changes update the popup item or the tile colour. Style and
     * conversation collection events apply to every mapped account.
     */
    private class UserAccountListener implements CollectionChangeListener, PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            if (event.getPropertyName().equals("displayName"))
            {
                updateUserAccountName((XUserAccount) event.getSource());
            }
            else if (event.getPropertyName().equals("displayType"))
            {
                updateUserAccountType((XUserAccount) event.getSource());
            }
            else if (event.getPropertyName().equals("available"))
            {
                updateUserStyles();
            }
        }

        public void collectionChange(final CollectionChangeEvent event)
        {
            if (event.getCollectionName().equals("style"))
            {
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    addStyleToUserAccount((XUserAccount) event.getSource(), (String) event.getValue());
                else
                    removeStyleFromUserAccount((XUserAccount) event.getSource(), (String) event.getValue());
            }
            else if (event.getCollectionName().equals("accountConversation"))
            {
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    addActiveAccountConversation((XAccountConversation) event.getValue());
                else
                    removeActiveAccountConversation((XAccountConversation) event.getValue());
            }
            else if ((event.getSource().equals(selectedUserAccount) || (selectedUserAccount == null && event.getSource().equals(defaultUserAccount))) && event.getCollectionName().equals("userAccountAction"))
            {
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                {
                    addUserAction((XUserAction) event.getValue());
                }
                else
                {
                    removeUserAction((XUserAction) event.getValue());
                }
            }
        }
    }

    /**
     * Only icon and tooltip property changes and style collection changes reach the button. Other
     * events are ignored.
     */
    private class UserActionListener implements CollectionChangeListener, PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            if (event.getPropertyName().equals("icon"))
            {
                updateUserActionIcon((XUserAction) event.getSource());
            }
            else if (event.getPropertyName().equals("tooltip"))
            {
                updateUserActionToolTip((XUserAction) event.getSource());
            }
        }

        public void collectionChange(final CollectionChangeEvent event)
        {
            if (event.getCollectionName().equals("style"))
            {
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                {
                    addStyleToUserAction((XUserAction) event.getSource(), (String) event.getValue());
                }
                else
                {
                    removeStyleFromUserAction((XUserAction) event.getSource(), (String) event.getValue());
                }
            }
        }
    }

    /**
     * While no account is selected, this listener sits on every account, but selectedUserAccount
     * is null then, so the source check never matches. It only acts for the selected account.
     */
    private class SelectedUserAccountListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            if (event.getSource().equals(selectedUserAccount))
            {
                if (event.getPropertyName().equals("shortDisplayName"))
                    updateUserDisplayName();
                else if (event.getPropertyName().equals("dragObject"))
                    updateSelectedUserAccountDragObject();
            }
        }
    }

    /**
     * Registered only on the selected conversation, so its property changes are applied without
     * checking the source.
     */
    private class SelectedAccountConversationListener implements CollectionChangeListener, PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            final XAccountConversation conversation = (XAccountConversation) event.getSource();

            if (event.getPropertyName().equals("displayName"))
            {
                final String displayName = conversation.getDisplayName();
                setAccountConversationDisplayName(conversation, displayName);
            }
            else if (event.getPropertyName().equals("startTime"))
            {
                final long startTime = conversation.getConversationStartTime();
                setAccountConversationStartTime(conversation, startTime);
            }
            else if (event.getPropertyName().equals("dragObject"))
            {
                final Object dragObject = conversation.getDragObject();
                setAccountConversationDragObject(conversation, dragObject);
            }
        }

        public void collectionChange(final CollectionChangeEvent event)
        {
            // Conversation actions are checked against the selected conversation. Style events are
            // applied straight to the conversation area.
            if (event.getCollectionName().equals("accountConversationAction") && event.getSource().equals(selectedAccountConversation))
            {
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    addUserAction((XUserAction) event.getValue());
                else
                    removeUserAction((XUserAction) event.getValue());
            }
            else if (event.getCollectionName().equals("style"))
            {
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    addSelectedAccountConversationStyle((String) event.getValue());
                else
                    removeSelectedAccountConversationStyle((String) event.getValue());
            }
        }
    }

    /**
     * A weight change re-runs updateUserStyles, which sorts the active conversations again and
     * takes the styles of the first one.
     */
    private class ConversationWeightListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            if (event.getPropertyName().equals("weight"))
                updateUserStyles();
        }
    }

    /**
     * addingService returns the factory from the add method so that the tracker tracks it.
     * modifiedService does nothing. removedService disposes the provider instance and ungets the
     * service.
     */
    private class UserAccountProviderServiceCustomizer implements ServiceTrackerCustomizer<ComponentFactory, ComponentFactory>
    {
        @Override
        public ComponentFactory addingService(ServiceReference<ComponentFactory> reference)
        {
            return addUserAccountProviderServiceReference(reference);
        }

        @Override
        public void modifiedService(ServiceReference<ComponentFactory> reference, ComponentFactory service)
        {
            // NOOP
        }

        @Override
        public void removedService(ServiceReference<ComponentFactory> reference, ComponentFactory service)
        {
            removeUserAccountProviderServiceReference(reference);
        }
    }

    /**
     * The same wiring as the account customizer, applied to user action provider factories.
     */
    private class UserActionProviderServiceCustomizer implements ServiceTrackerCustomizer<ComponentFactory, ComponentFactory>
    {
        @Override
        public ComponentFactory addingService(ServiceReference<ComponentFactory> reference)
        {
            return addUserActionProviderServiceReference(reference);
        }

        @Override
        public void modifiedService(ServiceReference<ComponentFactory> reference, ComponentFactory service)
        {
            // NOOP
        }

        @Override
        public void removedService(ServiceReference<ComponentFactory> reference, ComponentFactory service)
        {
            removeUserActionProviderServiceReference(reference);
        }
    }
}
