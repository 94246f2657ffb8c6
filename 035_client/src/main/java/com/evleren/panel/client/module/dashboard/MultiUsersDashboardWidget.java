/*
 * Shows a box for each user other than the current one who has accounts and passes every
 * registered account filter, and lets the viewer order those boxes by a chosen sort type and
 * direction. Provider managers push accounts, filters and sort types in through the listener
 * callbacks, and account, sort-update and user-collection events are moved into app.access before
 * they change any state. Each account change updates the per-user account index and then decides
 * whether the user's box should exist. It also decides whether the account counts as unfiltered,
 * and per-user listeners are told only when that status changes. Sort direction, sort type, box
 * width and filter-bar visibility live in the shared configuration map and are saved through the
 * dashboard manager. The lockSort and lockSortSave flags stop re-sorting and saving while bulk
 * changes, startup, attach or detach run.
 */
package com.evleren.panel.client.module.dashboard;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.ActiveUserAccountListener;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.account.UserAccountProviderManager;
import com.evleren.panel.client.account.filter.UserAccountFilter;
import com.evleren.panel.client.account.filter.UserAccountFilterListener;
import com.evleren.panel.client.account.filter.UserAccountFilterProviderManager;
import com.evleren.panel.client.account.filter.UserAccountFilterUpdateListener;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.module.dashboard.ui.UserOverviewWidget;
import com.evleren.panel.client.user.sort.UserSortType;
import com.evleren.panel.client.user.sort.UserSortTypeListener;
import com.evleren.panel.client.user.sort.UserSortTypeProviderManager;
import com.evleren.panel.client.user.sort.UserSortTypeUpdateListener;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiUsersDashboardWidget extends DashboardWidget implements UserAccountListener,
        UserAccountFilterListener, UserAccountFilterUpdateListener, CollectionChangeListener,
        UserSortTypeListener, UserSortTypeUpdateListener,
        Property.ValueChangeListener, Button.ClickListener {

    /**
     * Language keys for the tooltips, the plain and filtered captions, the width field caption and
     * the label of the no-sorting entry; each is resolved through app.getLanguage() where it is
     * used.
     */
    private static final String SORT_DIRECTION_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_MultiUsersDashboardWidget_SortDirectionDescriptionLabel";
    private static final String SORT_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_MultiUsersDashboardWidget_SortDescriptionLabel";
    private static final String I18N_KEY_TITLE = "com.evleren.panel.client.framework.dashboard.multiusers.title";
    private static final String I18N_KEY_TITLE_FILTERED = "com.evleren.panel.client.framework.dashboard.multiusers.title_filtered";
    private static final String I18N_KEY_USERBOX_WIDTH_FIELD_CAPTION = "com.evleren.panel.client.framework.dashboard.multiusers.userbox_width_caption";
    private static final String NONE_SORT_LABEL = "com_evleren_panel_client_module_dashboard_MultiUsersDashboardWidget_NoneSortLabel";

    private static final long serialVersionUID = 646663794360763953L;

    public static final String NAME = "com.evleren.panel.client.module.dashboard.MultiUsersDashboardWidget";

    /**
     * Orders user boxes by delegating to the sort type's compare on their users. The outer
     * sortDescending flag is read on every comparison, so toggling the direction affects the next
     * sort() without building a new comparator. Descending simply swaps the arguments.
     */
    public class UserSortComparator implements Comparator<UserOverviewWidget> {
        private UserSortType userSortType;

        public UserSortComparator(UserSortType userSortType) {
            this.userSortType = userSortType;
        }

        @Override
        public int compare(UserOverviewWidget o1, UserOverviewWidget o2) {
            if (sortDescending) {
                return userSortType.compare(o2.getUser(), o1.getUser());
            } else {
                return userSortType.compare(o1.getUser(), o2.getUser());
            }
        }
    }

    /**
     * Every account reported by the providers, whether or not it passes the filters; checkTitle
     * compares its size with nonFilteredUserAccounts.
     */
    private Set<UserAccount> userAccounts = new CopyOnWriteArraySet<UserAccount>();
    /**
     * Index from user to that user's accounts. removeUserAccount drops the entry once the set is
     * empty, so a missing entry means the user has no accounts and doesUserPassFilter rejects it.
     */
    private Map<User, Set<UserAccount>> userToUserAccountMap = new BPConcurrentHashMap<User, Set<UserAccount>>();

    /**
     * TreeSet, so filters are kept in their natural order; that order decides the left-to-right
     * order of their controls in the action bar, and a filter that is not Comparable would fail on
     * insertion.
     */
    private SortedSet<UserAccountFilter> userAccountFilters = new TreeSet<UserAccountFilter>();
    private HorizontalLayout actionBarLayout;

    /**
     * Accounts that currently pass every filter. reassesUserAccountFiltering keeps it in step and
     * uses membership to detect status changes, so listeners are notified once per change.
     */
    private Set<UserAccount> nonFilteredUserAccounts = new CopyOnWriteArraySet<UserAccount>();
    /**
     * Per-user listeners registered through addFilteredUserAccountListener; they hear only about
     * accounts entering or leaving nonFilteredUserAccounts, plus removals and activations.
     */
    private Map<User, Set<UserAccountListener>> userAccountListeners = new BPConcurrentHashMap<User, Set<UserAccountListener>>();

    private CssLayout layout;
    /**
     * One box per displayed user; it is both the lookup for existing boxes and the lock object
     * guarding changes to the box layout.
     */
    private Map<User, UserOverviewWidget> userWidgetMap = new BPConcurrentHashMap<User, UserOverviewWidget>();

    /**
     * Sort types by getName(), used by attach to turn the saved sort-type name back into a type;
     * two types with the same name overwrite each other here.
     */
    private Map<String, UserSortType> sortTypeMap = new BPConcurrentHashMap<String, UserSortType>();
    private HorizontalLayout sortTypeLayout;
    private Button sortDirectionButton;
    private ComboBox sortTypeComboBox;
    private UserSortType currentSortType;
    /**
     * While true, sort() returns at once and addUserWidget appends new boxes instead of inserting
     * them at their sorted position.
     */
    private boolean lockSort = false;
    /**
     * Defaults to descending; attach falls back to true when the configuration has no saved
     * direction.
     */
    private boolean sortDescending = true;
    /**
     * While true, a change of the combo-box selection is applied but not written to the
     * configuration or saved.
     */
    private boolean lockSortSave = false;

    private final BeanItemContainer<UserSortTypeWrapper> sortTypeData = new BeanItemContainer<UserSortTypeWrapper>(
            UserSortTypeWrapper.class);
    private final Map<UserSortType, UserSortTypeWrapper> sortTypeWrapperMap = new BPConcurrentHashMap<UserSortType, UserSortTypeWrapper>();
    /**
     * Wrapper around a null sort type that stands for no sorting; it is always in sortTypeData and
     * SortTypeSorter keeps it first.
     */
    private final UserSortTypeWrapper noneUserSortType = new UserSortTypeWrapper(null);

    /**
     * Configuration keys under which the widget's settings are persisted; all values are stored as
     * strings and parsed back in attach and applyConfig.
     */
    private static final String FILTER_BAR_EXPANDED_VAR_NAME = "MultiUsersDashboardWidget.filterExpanded";
    private static final String SORT_DECENDING_VAR_NAME = "MultiUsersDashboardWidget.sortDecending";
    private static final String SORT_TYPE_VAR_NAME = "MultiUsersDashboardWidget.sortType";
    private static final String USER_BOX_WIDTH_VAR_NAME = "MultiUsersDashboardWidth.userboxWidth";

    private static final Logger logger = LoggerFactory.getLogger(MultiUsersDashboardWidget.class);

    /**
     * Set false while the attach or detach methods run.
     */
    private boolean shouldSave = true;
    /**
     * When false, reassesUserWidgetFiltering does nothing, so no boxes are added or removed;
     * detach clears it and attach sets it again.
     */
    private boolean filterUsers = true;
    private Panel userPanel;

    /**
     * Box width in pixels, overridden by the saved value in applyConfig and by the settings field
     * in onSettingsSave.
     */
    private int userboxWidth = 200;
    private TextField widthField = new TextField();

    @Override
    public void startup(Map<String, Object> properties) {
        // The base class must run first, because app, configuration and settingsLayout are used
        // below.
        super.startup(properties);

        setCaption(app.getLanguage().get(I18N_KEY_TITLE));
        actionBarLayout = new HorizontalLayout();
        actionBarLayout.addStyleName("user-filter-bar");
        actionBarLayout.setMargin(true);
        actionBarLayout.setSpacing(true);
        actionBarLayout.setHeight(null);
        actionBarLayout.setWidth("100%");
        actionBarLayout.setVisible(false);
        // The position strings pin the action bar to the top edge; the user panel below uses the
        // same scheme and is shifted down by 30 px whenever the bar is shown.
        addComponent(actionBarLayout, "top:0;left:0;right:0;");

        sortTypeLayout = new HorizontalLayout();
        sortTypeLayout.setSizeUndefined();
        sortTypeLayout.setMargin(false);
        sortTypeLayout.setSpacing(true);

        sortDirectionButton = new Button();
        sortDirectionButton.setWidth("20px");
        sortDirectionButton.setHeight("20px");
        sortDirectionButton.setDescription(app.getLanguage().get(SORT_DIRECTION_DESCRIPTION_LABEL));
        sortDirectionButton.addStyleName("action");
        sortDirectionButton.addStyleName("action-button");
        sortDirectionButton.setIcon(new ThemeResource("images/descending.png"));
        sortDirectionButton.addClickListener(this);

        sortTypeLayout.addComponent(sortDirectionButton);
        sortTypeLayout.setComponentAlignment(sortDirectionButton, Alignment.MIDDLE_LEFT);

        sortTypeComboBox = new ComboBox();
        sortTypeComboBox.setWidth("150px");
        sortTypeComboBox.setTextInputAllowed(false);
        sortTypeComboBox.setNullSelectionAllowed(false);
        sortTypeComboBox.setNewItemsAllowed(false);
        sortTypeComboBox.setImmediate(true);
        sortTypeComboBox.setContainerDataSource(sortTypeData);
        sortTypeComboBox.setItemCaptionPropertyId("name");
        sortTypeComboBox.setDescription(app.getLanguage().get(SORT_DESCRIPTION_LABEL));
        sortTypeComboBox.addValueChangeListener(this);

        sortTypeLayout.addComponent(sortTypeComboBox);
        sortTypeLayout.setComponentAlignment(sortTypeComboBox, Alignment.MIDDLE_LEFT);

        // The none entry is added before any real sort type arrives, so the combo box always has a
        // selectable value and sortTypeComboBox.getValue() is never cast from null later.
        sortTypeData.addItem(noneUserSortType);
        sortTypeData.setItemSorter(new SortTypeSorter());

        // Each box is rendered inline-block, so boxes flow side by side and wrap inside the
        // scrollable panel.
        layout = new CssLayout() {

            private static final long serialVersionUID = 1391073274594016960L;

            @Override
            protected String getCss(Component c) {
                return "display: inline-block";
            }

        };

        layout.setSizeUndefined();
        layout.addStyleName("user-set-layout");
        layout.addStyleName("no-vertical-drag-hints");
        layout.addStyleName("no-horizontal-drag-hints");
        layout.addStyleName("no-box-drag-hints");

        userPanel = new Panel();
        userPanel.addStyleName("light");
        userPanel.setSizeFull();
        userPanel.addStyleName("user-set");
        userPanel.setContent(layout);

        addComponent(userPanel, "top:0;left:0;right:0;bottom:0;");

        // Selecting the none entry fires valueChange; both locks keep that first selection from
        // saving "None" to the configuration and from sorting.
        lockSort = true;
        lockSortSave = true;
        sortTypeComboBox.select(noneUserSortType);
        lockSort = false;
        lockSortSave = false;

        // Shows the default width until applyConfig below replaces it with a saved value; the
        // field is put first on the base class's settings layout.
        widthField.setValue(Integer.toString(userboxWidth));
        widthField.setCaption(app.getLanguage().get(I18N_KEY_USERBOX_WIDTH_FIELD_CAPTION));
        settingsLayout.addComponent(widthField, 0);

        // Runs after every component exists, so the saved width and the filter-bar state can be
        // applied to them.
        applyConfig();
    }

    @Override
    public String getTitle() {
        return app.getLanguage().get(I18N_KEY_TITLE);
    }

    /**
     * Passes the moving flag on to every user box as well as to this widget.
     */
    @Override
    public void setMoving(boolean moving) {
        super.setMoving(moving);

        for (UserOverviewWidget widget : userWidgetMap.values()) {
            widget.setMoving(moving);
        }
    }

    /**
     * Builds two header buttons: a magnifier that toggles the filter and sort bar, and a settings
     * button that opens the base class's settings window.
     */
    @Override
    public Component getHeaderComponent() {
        HorizontalLayout result = new HorizontalLayout();
        result.setWidth(null);
        result.setHeight("28px");

        Button filterButton = new Button();
        filterButton.setIcon(new ThemeResource("images/magnifier.png"));
        filterButton.setStyleName("link");
        filterButton.addStyleName("v-portlet-header-button");
        filterButton.addClickListener(new Button.ClickListener() {

            private static final long serialVersionUID = 7858140149089616457L;

            @Override
            public void buttonClick(Button.ClickEvent event) {

                // Showing the bar moves the user panel down 30 px to make room, and hiding it
                // moves the panel back to 0; the new state is stored and saved at once.
                if (actionBarLayout.isVisible()) {
                    actionBarLayout.setVisible(false);
                    getPosition(userPanel).setTop(0.0F, Sizeable.Unit.PIXELS);
                } else {
                    actionBarLayout.setVisible(true);
                    getPosition(userPanel).setTop(30.0F, Sizeable.Unit.PIXELS);
                }

                configuration.put(FILTER_BAR_EXPANDED_VAR_NAME,
                        Boolean.toString(actionBarLayout.isVisible()));
                app.getDashboardManager().save();
            }
        });

        result.addComponent(filterButton);
        result.setComponentAlignment(filterButton, Alignment.TOP_RIGHT);

        Button settingsButton = new Button();
        settingsButton.setIcon(new ThemeResource("images/settings.png"));
        settingsButton.addStyleName("link");
        settingsButton.addStyleName("v-portlet-header-button");
        settingsButton.addClickListener(new Button.ClickListener() {

            private static final long serialVersionUID = 6342895145959253715L;

            @Override
            public void buttonClick(Button.ClickEvent event) {

                app.addWindow(settingsWindow);
            }

        });

        result.addComponent(settingsButton);
        result.setComponentAlignment(settingsButton, Alignment.TOP_RIGHT);

        return result;
    }

    /**
     * Creates and places a box for a user. Users who already have a box, and the application's
     * current user, are skipped, so calling this again for a shown user does nothing.
     */
    private synchronized void addUserWidget(User user) {

        if (userWidgetMap.containsKey(user) || user.equals(app.getCurrentUser()))
            return;

        logger.debug("Adding user widget for user {}", user);

        UserOverviewWidget userWidget = new UserOverviewWidget(app, user);
        userWidget.setWidth(userboxWidth + "px");
        // The box goes into the map before sorting, so the sorted list below includes it and
        // indexOf gives its slot. For example, with boxes A and C already shown in sorted order
        // and the new box B sorting between them, the list is [A, B, C] and B is inserted at index
        // 1.
        userWidgetMap.put(user, userWidget);

        synchronized (userWidgetMap) {
            UserSortType sortType = ((UserSortTypeWrapper) sortTypeComboBox.getValue()).getUserSortType();

            // With no sort type, or while sorting is locked, the box is appended at the end; a
            // later sort() puts it in order.
            if (lockSort || sortType == null) {
                layout.addComponent(userWidget);
            } else {
                List<UserOverviewWidget> widgets = new ArrayList<>(userWidgetMap.values());
                Collections.sort(widgets, new UserSortComparator(sortType));
                layout.addComponent(userWidget, widgets.indexOf(userWidget));
            }
        }

        // Registers the user with the active sort type, which can then use it when comparing;
        // valueChange moves these registrations when the selection changes.
        if (currentSortType != null) {
            currentSortType.addUser(user);
        }

    }

    /**
     * Removes a user's box and unregisters the user from the active sort type; a user without a
     * box only goes through the unregistering step.
     */
    private synchronized void removeUserWidget(User user) {

        logger.debug("Removing user widget for user {}", user);

        if (currentSortType != null) {
            currentSortType.removeUser(user);
        }

        UserOverviewWidget userWidget = userWidgetMap.get(user);
        if (userWidget != null) {
            synchronized (userWidgetMap) {
                layout.removeComponent(userWidget);
                userWidgetMap.remove(user);
            }
        }
    }

    /**
     * Records a new account, decides whether its user should now have a box, and updates its
     * filter status and the caption.
     */
    private synchronized void addUserAccount(UserAccount userAccount) {

        logger.debug("Adding user account {}", userAccount);

        userAccounts.add(userAccount);

        // This local userAccounts is the per-user set from userToUserAccountMap and hides the
        // field of the same name used on the line above.
        Set<UserAccount> userAccounts = userToUserAccountMap.get(userAccount.getUser());
        if (userAccounts == null) {
            userAccounts = new CopyOnWriteArraySet<UserAccount>();
            userToUserAccountMap.put(userAccount.getUser(), userAccounts);
        }
        userAccounts.add(userAccount);

        // The user's box is decided before the account's filter status, so a box created here
        // already exists when this user's listeners are told about the account.
        reassesUserWidgetFiltering(userAccount.getUser());
        reassesUserAccountFiltering(userAccount);

        checkTitle();
    }

    /**
     * Removes an account from both indexes and drops the user's entry when its last account goes.
     * The user's box is then reassessed, which removes the box once no accounts remain. The
     * account must have been added before, since its per-user set is used without a null check.
     */
    private synchronized void removeUserAccount(UserAccount userAccount) {

        logger.debug("Removing user account {}", userAccount);

        userAccounts.remove(userAccount);
        Set<UserAccount> userAccounts = userToUserAccountMap.get(userAccount.getUser());
        userAccounts.remove(userAccount);
        if (userAccounts.isEmpty()) {
            userToUserAccountMap.remove(userAccount.getUser());
        }

        reassesUserWidgetFiltering(userAccount.getUser());
        nonFilteredUserAccounts.remove(userAccount);

        // The user's listeners get userAccountRemoved whether or not the account had passed the
        // filters.
        Set<UserAccountListener> listeners = userAccountListeners
                .get(userAccount.getUser());
        if (listeners != null) {
            for (UserAccountListener listener : listeners) {
                listener.userAccountRemoved(userAccount);
            }
        }

        checkTitle();
    }

    /**
     * Adds a filter, subscribes to its update events and rebuilds the action bar, which also loads
     * the filter's saved settings. Then every box and account is tested against the enlarged
     * filter set.
     */
    private synchronized void addUserAccountFilter(UserAccountFilter userAccountFilter) {

        logger.debug("Adding user account filter {}", userAccountFilter);

        userAccountFilters.add(userAccountFilter);
        userAccountFilter.addUserAccountFilterUpdateListener(this);

        rebuildActionBar();

        reassessAllUserWidgetFiltering();
        reassessAllUserAccountFiltering();
    }

    /**
     * Unsubscribes the filter, re-applies the remaining filters to every box and account, then
     * rebuilds the bar without the removed filter's control.
     */
    private synchronized void removeUserAccountFilter(UserAccountFilter userAccountFilter) {

        logger.debug("Removing user account filter {}", userAccountFilter);

        userAccountFilters.remove(userAccountFilter);
        userAccountFilter.removeUserAccountFilterUpdateListener(this);

        reassessAllUserWidgetFiltering();
        reassessAllUserAccountFiltering();
        rebuildActionBar();
    }

    /**
     * Wraps the new sort type for the combo box and indexes it by name for restoring saved
     * settings. It also subscribes to the type's update events so updateSort can re-sort when its
     * ordering changes.
     */
    private synchronized void addUserSortType(UserSortType userSortType) {

        logger.debug("Adding user sort type {}", userSortType);

        UserSortTypeWrapper wrapper = new UserSortTypeWrapper(userSortType);

        sortTypeWrapperMap.put(userSortType, wrapper);
        sortTypeData.addItem(wrapper);
        sortTypeMap.put(userSortType.getName(), userSortType);
        // The item sorter ignores the sort properties
        sortTypeData.sort(new Object[] { "dummy" }, new boolean[1]);

        userSortType.addUserSortTypeUpdateListener(this);
    }

    /**
     * If the removed type is the current selection, the none entry is selected first; that fires
     * valueChange, which unregisters the boxes' users from the old type and stores "None" unless
     * saving is locked. Only then is the wrapper removed from the combo box data.
     */
    private synchronized void removeUserSortType(UserSortType userSortType) {

        logger.debug("Removing user sort type {}", userSortType);

        userSortType.removeUserSortTypeUpdateListener(this);

        if (userSortType.equals(((UserSortTypeWrapper) sortTypeComboBox.getValue())
                .getUserSortType())) {
            sortTypeComboBox.select(noneUserSortType);
        }

        UserSortTypeWrapper wrapper = sortTypeWrapperMap.get(userSortType);

        sortTypeData.removeItem(wrapper);
        sortTypeWrapperMap.remove(userSortType);
        sortTypeMap.remove(userSortType.getName());
    }

    /**
     * Rebuilds the action bar from scratch. The sort controls come first and take all spare width,
     * and each filter's control follows on the right in the TreeSet order.
     */
    private void rebuildActionBar() {

        logger.debug("Rebuilding action bar");

        actionBarLayout.removeAllComponents();

        actionBarLayout.addComponent(sortTypeLayout);
        actionBarLayout.setComponentAlignment(sortTypeLayout, Alignment.MIDDLE_LEFT);
        actionBarLayout.setExpandRatio(sortTypeLayout, 1.0f);

        for (UserAccountFilter filter : userAccountFilters) {

            Component uicomp = filter.getFilterUIComponent(app);

            if (uicomp != null) {
                uicomp.addStyleName("filter-component");
                actionBarLayout.addComponent(uicomp);
                actionBarLayout.setComponentAlignment(uicomp, Alignment.MIDDLE_RIGHT);
            }
            // Runs for every filter, including ones without a visible control, so each filter
            // reads its saved settings whenever the bar is rebuilt.
            filter.loadConfiguration(configuration);
        }

    }

    /**
     * Lets each filter write its own state into the shared configuration map, then saves through
     * the dashboard manager.
     */
    private void saveConfiguration() {
        for (UserAccountFilter filter : userAccountFilters) {
            filter.getConfiguration(configuration);
        }

        app.getDashboardManager().save();
    }

    /**
     * Iterates over every user in the core server model, not only users with accounts; users
     * without accounts fail doesUserPassFilter and lose any box they had.
     */
    private void reassessAllUserWidgetFiltering() {
        for (User user : app.getCoreServerModel().getUsers()) {
            reassesUserWidgetFiltering(user);
        }
    }

    private void reassesUserWidgetFiltering(User user) {
        if (!filterUsers)
            return;

        if (doesUserPassFilter(user)) {
            addUserWidget(user);
        } else {
            removeUserWidget(user);
        }
    }

    /**
     * Each box first applies the filter set to its own accounts. The widget's account statuses are
     * then updated with sorting locked, so sort() calls during the loop return early, and a single
     * sort() runs at the end.
     */
    private void reassessAllUserAccountFiltering() {

        for (UserOverviewWidget userWidget : userWidgetMap.values()) {
            userWidget.filterUserAccounts(userAccountFilters);
        }

        lockSort = true;

        for (UserAccount userAccount : userAccounts) {
            reassesUserAccountFiltering(userAccount);
        }

        lockSort = false;

        sort();
    }

    /**
     * Notifies only on a change of status: an account that starts passing is added and announced,
     * and one that stops passing is removed and announced. Repeating the call with no change in
     * the filters does nothing.
     */
    private void reassesUserAccountFiltering(UserAccount userAccount) {
        if (doesAccountPassFilters(userAccount) && !nonFilteredUserAccounts.contains(userAccount)) {
            logger.debug("Add non filtered user account {}", userAccount);
            nonFilteredUserAccounts.add(userAccount);
            Set<UserAccountListener> listeners = userAccountListeners
                    .get(userAccount.getUser());
            if (listeners != null) {
                for (UserAccountListener listener : listeners) {
                    listener.userAccountAdded(userAccount);
                }
            }
        } else if (!doesAccountPassFilters(userAccount)
                && nonFilteredUserAccounts.contains(userAccount)) {
            logger.debug("Remove filtered user account {}", userAccount);
            nonFilteredUserAccounts.remove(userAccount);
            Set<UserAccountListener> listeners = userAccountListeners
                    .get(userAccount.getUser());
            if (listeners != null) {
                for (UserAccountListener listener : listeners) {
                    listener.userAccountRemoved(userAccount);
                }
            }
        }
    }

    /**
     * A user passes when it has at least one account and every filter accepts the user itself;
     * with no filters, any user with accounts passes. The loop checks all filters even after one
     * fails.
     */
    private boolean doesUserPassFilter(User user) {

        logger.debug("Checking user {} against filters", user);

        Set<UserAccount> userAccounts = userToUserAccountMap.get(user);
        if (userAccounts == null) {
            logger.debug("User passes=false No accounts found for user");
            return false;
        }

        boolean accountPasses = true;

        for (UserAccountFilter filter : userAccountFilters) {
            if (!filter.passFilter(user)) {
                accountPasses = false;
            }
        }

        logger.debug("User passes={}", accountPasses);

        return accountPasses;
    }

    /**
     * An account passes only if every filter accepts it; the first rejection returns false, and an
     * empty filter set lets every account through.
     */
    private boolean doesAccountPassFilters(UserAccount account) {

        for (UserAccountFilter filter : userAccountFilters) {
            if (!filter.passFilter(account)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Registers a listener for one user's unfiltered accounts and replays that user's currently
     * passing accounts to it at once. A listener added after the accounts arrived therefore starts
     * with the same view as one added earlier.
     */
    public void addFilteredUserAccountListener(User user, UserAccountListener listener) {
        Set<UserAccountListener> userAccountListenerSet = userAccountListeners
                .get(user);

        if (userAccountListenerSet == null) {
            userAccountListenerSet = new CopyOnWriteArraySet<UserAccountListener>();
            userAccountListeners.put(user, userAccountListenerSet);
        }
        userAccountListenerSet.add(listener);

        Set<UserAccount> userAccounts = userToUserAccountMap.get(user);

        if (userAccounts != null) {
            for (UserAccount userAccount : userAccounts) {
                if (nonFilteredUserAccounts.contains(userAccount)) {
                    listener.userAccountAdded(userAccount);
                }
            }
        }
    }

    /**
     * The user's listener set is dropped once its last listener goes, keeping the map limited to
     * users with listeners.
     */
    public void removeFilteredUserAccountListener(User user, UserAccountListener listener) {
        Set<UserAccountListener> userAccountListenerSet = userAccountListeners
                .get(user);

        if (userAccountListenerSet != null) {
            userAccountListenerSet.remove(listener);

            if (userAccountListenerSet.isEmpty()) {
                userAccountListeners.remove(user);
            }
        }
    }

    /**
     * Rebuilds the layout in sort order by removing every box and adding them back in sorted
     * sequence. It does nothing while sorting is locked or when the none entry is selected.
     */
    private synchronized void sort() {
        logger.debug("Sorting user overview widgets");

        if (lockSort) {
            logger.debug("Aborting sort: locked");
            return;
        }

        UserSortType sortType = ((UserSortTypeWrapper) sortTypeComboBox.getValue()).getUserSortType();

        if (sortType == null) {

            logger.debug("Aborting sort: type none");

            return;
        }

        synchronized (userWidgetMap) {
            List<UserOverviewWidget> widgets = new ArrayList<>(userWidgetMap.values());

            Collections.sort(widgets, new UserSortComparator(sortType));

            // Boxes are flagged moving while they are taken out of the layout and cleared only
            // after they are back in it.
            for (UserOverviewWidget widget : widgets) {
                widget.setMoving(true);
                layout.removeComponent(widget);
            }

            for (UserOverviewWidget widget : widgets) {
                layout.addComponent(widget);
                widget.setMoving(false);
            }
        }
    }

    /**
     * When attached while moving, the widget keeps its existing registrations and skips all setup
     * below.
     */
    @Override
    public void attach() {
        super.attach();

        if (moving)
            return;

        // Sorting stays locked while the providers are registered and the saved sort type is
        // selected, so sort() does nothing until the single call at the end.
        lockSort = true;
        filterUsers = true;

        boolean s = shouldSave;
        shouldSave = false;

        // Registering with the provider managers is how filters, sort types and accounts reach the
        // add methods of this widget. The user-collection listener covers users that appear later,
        // and the loop below covers users that already exist.
        UserSortTypeProviderManager.registerListener(app, this);
        UserAccountFilterProviderManager.registerListener(app, this);

        app.getCoreServerModel().addCollectionChangeListener("user", this);

        for (User user : app.getCoreServerModel().getUsers()) {
            UserAccountProviderManager.registerListener(user, this);
        }

        // A missing saved direction falls back to descending, and the button icon is set to match
        // the restored direction.
        String sortDecendingValue = configuration.get(SORT_DECENDING_VAR_NAME);
        if (sortDecendingValue != null) {
            sortDescending = Boolean.parseBoolean(sortDecendingValue);
        } else {
            sortDescending = true;
        }

        sortDirectionButton.setIcon(new ThemeResource("images/"
                + (sortDescending ? "descending" : "ascending") + ".png"));

        // The saved value is a sort type name. A name with no registered type, including the
        // stored "None", and a missing value both select the none entry.
        String sortTypeValue = configuration.get(SORT_TYPE_VAR_NAME);
        if (sortTypeValue != null) {
            UserSortType sortType = sortTypeMap.get(sortTypeValue);
            if (sortType != null) {
                sortTypeComboBox.select(sortTypeWrapperMap.get(sortType));
            } else {
                sortTypeComboBox.select(noneUserSortType);
            }
        } else {
            sortTypeComboBox.select(noneUserSortType);
        }

        lockSort = false;
        sort();

        shouldSave = s;

    }

    /**
     * A detach while moving only detaches the base class and keeps every subscription. Otherwise
     * the filters are disposed and all provider and collection listeners are removed.
     */
    @Override
    public void detach() {

        if (moving) {
            super.detach();
            return;
        }

        // These flags keep teardown callbacks from sorting, saving the sort type, or adding and
        // removing user boxes.
        lockSort = true;
        lockSortSave = true;
        filterUsers = false;

        shouldSave = false;

        for (UserAccountFilter filter : userAccountFilters) {
            filter.dispose();
        }

        app.getCoreServerModel().removeCollectionChangeListener("user", this);

        UserAccountFilterProviderManager.unregisterListener(app, this);
        UserSortTypeProviderManager.unregisterListener(app, this);

        for (User user : app.getCoreServerModel().getUsers()) {
            UserAccountProviderManager.unregisterListener(user, this);
        }

        super.detach();

        // Only the sort locks are released; filterUsers stays false until the next full attach.
        lockSort = false;
        lockSortSave = false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Reads the width from the settings field; non-numeric input leaves the previous width and
     * stored value unchanged. Existing boxes are not resized here.
     */
    @Override
    public void onSettingsSave() {

        try {
            userboxWidth = Integer.valueOf((String) widthField.getValue());
            configuration
                    .put(USER_BOX_WIDTH_VAR_NAME, Integer.toString(userboxWidth));

        } catch (NumberFormatException ne) {
        }

        super.onSettingsSave();
    }

    /**
     * Applies stored settings after the base class. The box width is re-read and pushed to every
     * existing box. The filter bar is shown, and the panel shifted, only when the saved flag
     * parses as true.
     */
    @Override
    protected void applyConfig() {
        super.applyConfig();

        String userboxWidth = configuration
                .get(USER_BOX_WIDTH_VAR_NAME);

        // A stored width that is not a number, such as "abc", is ignored and the current width
        // stays in use.
        if (userboxWidth != null) {

            try {
                this.userboxWidth = Integer.valueOf(userboxWidth);
                widthField.setValue(userboxWidth);

                for (UserOverviewWidget widget : userWidgetMap.values()) {
                    widget.setWidth(this.userboxWidth + "px");
                }
            } catch (NumberFormatException ne) {
            }

        }

        String filterExpanded = configuration
                .get(FILTER_BAR_EXPANDED_VAR_NAME);

        // The bar is checked for null so this runs harmlessly before startup has created it.
        // Hiding the bar here does not move the panel back to the top.
        if (actionBarLayout != null) {
            if (filterExpanded != null && Boolean.parseBoolean(filterExpanded)) {
                actionBarLayout.setVisible(true);
                getPosition(userPanel).setTop(30.0F, Sizeable.Unit.PIXELS);
            } else {
                actionBarLayout.setVisible(false);
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Event Handlers
    // ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void userAccountAdded(final UserAccount account) {
        // Providers can call in from outside the UI, so the state change is run through app.access
        // instead of on the calling thread.
        logger.debug("User account added: {}", account);

        app.access(new Runnable() {

            @Override
            public void run() {
                addUserAccount(account);
            }
        });
    }

    @Override
    public void userAccountRemoved(final UserAccount account) {
        logger.debug("User account removed: {}", account);

        app.access(new Runnable() {
            @Override
            public void run() {
                removeUserAccount(account);
            }
        });
    }

    /**
     * Passes an activation on to the account user's listeners only when the account currently
     * passes every filter.
     */
    @Override
    public void activateAccount(UserAccount account) {

        if (nonFilteredUserAccounts.contains(account)) {

            Set<UserAccountListener> listeners = userAccountListeners
                    .get(account.getUser());
            if (listeners != null) {
                for (UserAccountListener listener : listeners) {
                    listener.activateAccount(account);
                }
            }
        }
    }

    @Override
    public ClientRootUI getClientApplication() {
        return app;
    }

    @Override
    public void userAccountFilterRegistered(UserAccountFilter filter) {
        addUserAccountFilter(filter);
    }

    @Override
    public void userAccountFilterUnregistered(UserAccountFilter filter) {
        removeUserAccountFilter(filter);
    }

    /**
     * Called when a filter's settings change: every box and account is re-tested and the caption
     * updated.
     */
    @Override
    public void updateFilter() {
        reassessAllUserWidgetFiltering();
        reassessAllUserAccountFiltering();

        checkTitle();
    }

    /**
     * The plain caption is used only when every account passes; with 5 accounts of which 3 pass,
     * the filtered caption is shown. With no accounts the sizes are 0 and 0, so the plain caption
     * is shown.
     */
    private void checkTitle() {
        // Update title
        if (nonFilteredUserAccounts.size() == userAccounts.size()) {
            setCaption(app.getLanguage().get(I18N_KEY_TITLE));
        } else {
            setCaption(app.getLanguage().get(I18N_KEY_TITLE_FILTERED));
        }
    }

    @Override
    public void userSortTypeRegistered(UserSortType userSortType) {
        addUserSortType(userSortType);
    }

    @Override
    public void userSortTypeUnregistered(UserSortType userSortType) {
        removeUserSortType(userSortType);
    }

    /**
     * Re-sorts only when the type reporting a change is the one currently selected; updates from
     * other types are ignored.
     */
    @Override
    public void updateSort(final UserSortType requestor) {
        app.access(new Runnable() {
            
            @Override
            public void run() {
                UserSortType sortType = ((UserSortTypeWrapper) sortTypeComboBox.getValue())
                        .getUserSortType();

                if (requestor.equals(sortType)) {
                    sort();
                }                
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    // ///////////////////////////////////////////////////////////////////////////////////

    public class UserSortTypeWrapper {

        private UserSortType userSortType;

        public UserSortTypeWrapper(UserSortType userSortType) {
            this.userSortType = userSortType;
        }

        public UserSortType getUserSortType() {
            return userSortType;
        }

        /**
         * Prefers the translation of the type's language key and falls back to its raw name; the
         * none wrapper shows its own translated label.
         */
        public String getName() {
            if (userSortType != null) {
                return userSortType.getI18nKey() != null ? app.getLanguage().get(
                        userSortType.getI18nKey()) : userSortType.getName();
            } else {
                return app.getLanguage().get(NONE_SORT_LABEL);
            }
        }

    }

    /**
     * Orders combo-box items with the none entry first and real types alphabetically by displayed
     * name. The sort properties passed in are ignored, which is why addUserSortType can sort with
     * a dummy property id.
     */
    private class SortTypeSorter implements ItemSorter {

        private static final long serialVersionUID = 1L;

        @Override
        public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {

        }

        @Override
        public int compare(Object itemId1, Object itemId2) {

            UserSortTypeWrapper w1 = ((UserSortTypeWrapper) itemId1);
            UserSortTypeWrapper w2 = ((UserSortTypeWrapper) itemId2);

            // For example, comparing the none entry with any real type returns -1, so none sorts
            // first, while two real types compare by their display names.
            if (w1.getUserSortType() == null && w2.getUserSortType() == null) {
                return 0;
            } else if (w1.getUserSortType() != null && w2.getUserSortType() == null) {
                return 1;
            } else if (w1.getUserSortType() == null && w2.getUserSortType() != null) {
                return -1;
            }

            return w1.getName().compareTo(w2.getName());
        }

    }

    /**
     * Persisting this widget means letting every filter write its settings before the dashboard
     * manager saves.
     */
    @Override
    public void save() {
        saveConfiguration();
    }

    /**
     * Follows the users collection: a new user gets this widget registered for its accounts and a
     * departed user gets it unregistered. Any event type other than ADD is treated as a removal.
     */
    @Override
    public void collectionChange(final CollectionChangeEvent event) {

        app.access(new Runnable() {

            @Override
            public void run() {
                User user = (User) event.getValue();

                if (event.getType() == CollectionChangeEvent.Type.ADD) {
                    logger.debug("New user found: {}", user);
                    UserAccountProviderManager.registerListener(user, MultiUsersDashboardWidget.this);
                } else {
                    logger.debug("User removed: {}", user);
                    UserAccountProviderManager.unregisterListener(user, MultiUsersDashboardWidget.this);
                }
            }
        });
    }

    /**
     * Handles a change of sort-type selection. The users with boxes are unregistered from the old
     * type and registered with the new one, the choice is stored by name or as "None" unless
     * saving is locked, and then the boxes are sorted.
     */
    @Override
    public synchronized void valueChange(Property.ValueChangeEvent event) {

        logger.debug("Sort type changed to: {}", ((UserSortTypeWrapper) sortTypeComboBox
                .getValue()).getUserSortType());

        if (currentSortType != null) {
            for (User user : userWidgetMap.keySet()) {
                currentSortType.removeUser(user);
            }
        }

        currentSortType = ((UserSortTypeWrapper) sortTypeComboBox.getValue())
                .getUserSortType();

        if (!lockSortSave) {
            configuration.put(SORT_TYPE_VAR_NAME, currentSortType != null ? currentSortType
                    .getName() : "None");

            app.getDashboardManager().save();
        }

        if (currentSortType != null) {
            for (User user : userWidgetMap.keySet()) {
                currentSortType.addUser(user);
            }
        }

        sort();
    }

    /**
     * Only the sort-direction button uses this listener; the header buttons have their own. Each
     * click flips the direction, updates the icon, saves it and re-sorts.
     */
    @Override
    public void buttonClick(Button.ClickEvent event) {
        sortDescending = !sortDescending;

        sortDirectionButton.setIcon(new ThemeResource("images/"
                + (sortDescending ? "descending" : "ascending") + ".png"));

        configuration.put(SORT_DECENDING_VAR_NAME,
                String.valueOf(sortDescending));

        app.getDashboardManager().save();

        sort();
    }

    @Override
    public void addActiveAccountListener(ActiveUserAccountListener listener) {
        
    }

    @Override
    public UserAccount getActiveAccount() {
        return null;
    }

    @Override
    public void removeActiveAccountListener(ActiveUserAccountListener listener) {
        
    }

}
