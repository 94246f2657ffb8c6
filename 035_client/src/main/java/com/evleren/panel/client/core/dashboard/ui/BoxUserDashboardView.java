/*
 * Lays out one UserOverviewWidget per user as inline boxes in a CSS layout for the multi-user
 * dashboard, and offers a text field as its settings component for the box width. Widgets are kept
 * in a map keyed by user. Add, remove, sort and filter change that map under the view's lock and
 * queue the matching component changes through rootUI.access. While the initializing flag is set,
 * sorting and filtering are skipped and new widgets are appended unsorted and unfiltered, so
 * sortUsers and filterUsers must run after the flag is cleared for the layout to be ordered and
 * filtered. The box width is shared by all widgets and is saved and restored through the
 * configuration map under one key.
 */
package com.evleren.panel.client.core.dashboard.ui;

import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.TextField;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.filter.UserAccountFilter;
import com.evleren.panel.client.core.dashboard.MultiUsersDashboardWidget;
import com.evleren.panel.lib.core.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VIew of multiuser dashboard implementing a simple CssLayout with an UserOverviewWidget in each box
 * <br>
 * 
 * 
 */
@SuppressWarnings ("serial")
public class BoxUserDashboardView extends CssLayout implements MultiUserDashboardView  {
    
    /** Default serial version UID. */
    private static final long serialVersionUID = -5064297499401420905L;
    private static final Logger logger = LoggerFactory.getLogger (BoxUserDashboardView.class);
    private static final String I18N_KEY_USERBOX_WIDTH_FIELD_CAPTION = "com.evleren.panel.client.framework.dashboard.multiusers.userbox_width_caption";
    // Limits getSortedUsers retries: with the counter starting at 0, up to six sort attempts are
    // made before users are returned without a successful sort.
    private static final int MAX_SORT_ATTEMPTS = 5;
    private static final String BOX_WIDTH_CONFIG_PROPERTY_NAME = "MultiUsersDashboardWidth.userboxWidth";

    private MultiUsersDashboardWidget widget;
    private boolean initializing = false;
    private final ClientRootUI rootUI;
    // Width in pixels; 200 is also the fallback in setConfiguration when the key is absent.
    private int userboxWidth = 200;
    private UserComparator userComparator;
    private Set<UserAccountFilter> userAccountFilters = new HashSet<>();
    private final Map<User, UserOverviewWidget> userWidgetMap = new HashMap<>();
    // Shared between calls and reset to 0 after any successful sort or on reaching the limit.
    private final AtomicInteger sortFailCount = new AtomicInteger (0);
    private final TextField widthField = new TextField();
    
    /**
     * Constructor implementing settings field
     * 
     * @param rootUI
     */
    public BoxUserDashboardView (ClientRootUI rootUI) {
        // The width field is required and converts between text and Integer, so commit in
        // settingsSaved rejects empty or non-integer input.
        this.rootUI = rootUI;
        this.setSizeUndefined();
        this.addStyleName ("user-set-layout");
        this.widthField.setCaption (rootUI.__ (I18N_KEY_USERBOX_WIDTH_FIELD_CAPTION));
        this.widthField.setRequired (true);
        this.widthField.setConverter (new StringToIntegerConverter());
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#getViewType()
     */
    @Override
    public ViewType getViewType () {
        return ViewType.BOX;
    }
    
    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#setDashboardWidget(com.evleren.panel.client.core.dashboard.MultiUsersDashboardWidget)
     */
    @Override
    public void setDashboardWidget (MultiUsersDashboardWidget widget) {
        this.widget = widget;
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#getSettingsComponent()
     */
    @Override
    public Component getSettingsComponent () {
        return this.widthField;
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#settingsSaved()
     */
    @Override
    public boolean settingsSaved () {
        // A failed commit or parse, for example on empty or non-numeric input, returns false and
        // leaves the width unchanged; "250" sets every box to 250px.
        final int userboxWidth;
        try {
            this.widthField.commit();
            userboxWidth = Integer.parseInt (this.widthField.getValue());
        }
        catch (Exception e) {
            return false;
        }
        
        setUserBoxWidth (userboxWidth);
        return true;
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#setInitializing(boolean)
     */
    @Override
    public void setInitializing (boolean initializing) {
        this.initializing  = initializing;
    }
    
    // Every child gets inline-block, so the boxes flow side by side and wrap like text.
    protected String getCss(Component c) {
        return "display: inline-block";
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#setUserComparator(com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView.UserComparator)
     */
    @Override
    public void setUserComparator (UserComparator userComparator) {
        this.userComparator = userComparator;
        // Re-sorts at once; sortUsers does nothing while initializing.
        sortUsers ();
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#setUserAccountFilters(java.util.Set)
     */
    @Override
    public void setUserAccountFilters(Set<UserAccountFilter> userAccountFilters) {
        this.userAccountFilters = userAccountFilters;
        filterUsers ();
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#addUser(com.evleren.panel.lib.core.model.User)
     */
    @Override
    public synchronized void addUser (User user) {
        final UserOverviewWidget userWidget = new UserOverviewWidget(this.rootUI, user); 
        userWidget.setWidth(this.userboxWidth+"px");
        // The map changes right away, even though the component itself is added later through
        // access, so a later sort or filter already sees the user.
        this.userWidgetMap.put (user, userWidget);
        
        if (!initializing && this.userComparator != null) {
            List<User> users = getSortedUsers();
            // The index is the new user's place among all mapped users. Example: with A and C
            // shown and B added, the sorted list is [A, B, C], so B goes in at index 1. This
            // relies on the existing components already being in sorted order.
            final int index = users.indexOf(user);
            rootUI.access (new Runnable() {
                public void run() {
                    addComponent(userWidget, index);
                }
            });
        }
        else {
            rootUI.access (new Runnable() {
                public void run() {
                    addComponent(userWidget);
                }
            });
        }
        
        // A new widget gets the current filters only outside initialization; during it,
        // filterUsers covers them later.
        if (!initializing) {
            rootUI.access (new Runnable() {
                public void run() { userWidget.filterUserAccounts (userAccountFilters); }
            });
        }
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#removeUser(com.evleren.panel.lib.core.model.User)
     */
    @Override
    public synchronized void removeUser (User user) {
        // Removing a user that has no widget does nothing.
        final UserOverviewWidget userWidget = this.userWidgetMap.remove(user);
        if (userWidget != null) {
            rootUI.access (new Runnable() {
                public void run() { removeComponent(userWidget); }
            });
        }
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#sortUsers()
     */
    @Override
    public synchronized void sortUsers () {
        if (initializing || userComparator == null) {
            return;
        }
        List<User> users = getSortedUsers();
        
        int i = 0;
        for (User user : users) {
            UserOverviewWidget widget = userWidgetMap.get(user);
            // Copied into a final local because the anonymous Runnable runs later and needs the
            // index as it was at this step.
            final int fi = i++;
        
            // The component will be added to a new index, which forces a re-ordering
            rootUI.access (new Runnable() {
                public void run() {
                    // The widget is flagged as moving only while it is re-added at its new index.
                    widget.setMoving(true);
                    addComponent (widget, fi);
                    widget.setMoving(false);
                }
            });
        }
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#filterUsers()
     */
    @Override
    public synchronized void filterUsers () {
        if (initializing) {
            return;
        }
        
        // With no users, the dashboard widget is told nothing is filtered, without a UI access
        // call. setDashboardWidget must have been called before this point.
        if (userWidgetMap.isEmpty()) {
            widget.setFiltered(false);
            return;
        }
        
        // A copy of the widgets, so the queued task is not affected by later map changes.
        final Set<UserOverviewWidget> widgets  = new HashSet<>(userWidgetMap.values());
        
        rootUI.access (new Runnable() {
            public void run () {
                // Becomes true if at least one widget is hidden after applying the filters.
                boolean filtered = false;
                
                for (UserOverviewWidget widget : widgets) {

                    widget.filterUserAccounts (userAccountFilters);
                    if (!widget.isVisible()) {
                        filtered = true;
                    }
                }
                
                // Here widget is the dashboard widget field; the loop variable of the same name is
                // no longer in scope.
                widget.setFiltered(filtered);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#setMoving(boolean)
     */
    @Override
    public synchronized void setMoving (boolean moving) {
        // Unlike sort and filter, this calls the widgets directly instead of going through
        // rootUI.access.
        for (UserOverviewWidget widget : userWidgetMap.values()) {
            widget.setMoving(moving);
        }
    }
    
    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#setConfiguration(java.util.Map)
     */
    @Override
    public void setConfiguration(Map<String, String> configuration) {
        String boxWidthVal = configuration.get (BOX_WIDTH_CONFIG_PROPERTY_NAME);
        int boxWidth = 200;
        if (boxWidthVal != null) {
            // A value that is not an integer makes parseInt throw NumberFormatException to the
            // caller.
            boxWidth = Integer.parseInt (boxWidthVal);
        }

        setUserBoxWidth(boxWidth);
    }
    
    /* (non-Javadoc)
     * @see com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView#getConfiguration(java.util.Map)
     */
    @Override
    public void getConfiguration(Map<String, String> configuration) {
        // Counterpart of setConfiguration: stores the width as a decimal string under the same
        // key.
        configuration.put (BOX_WIDTH_CONFIG_PROPERTY_NAME, String.valueOf (this.userboxWidth));        
    }

    /**
     * Sets the current width of a userbox 
     * 
     * @param userboxWidth
     */
    private synchronized void setUserBoxWidth(final int userboxWidth) {
        // Existing widgets are resized directly, and only the settings field update is queued
        // through access.
        this.userboxWidth = userboxWidth;
        
        for(UserOverviewWidget widget : this.userWidgetMap.values()) {
            widget.setWidth(userboxWidth+"px");
        }
        
        this.rootUI.access (new Runnable () {
            public void run () { widthField.setValue(String.valueOf(userboxWidth)); }            
        });
    }

    private List<User> getSortedUsers() {
        // Starts from the map keys, which have no set order; callers must ensure userComparator is
        // not null.
        List<User> users = new ArrayList<>(userWidgetMap.keySet());
        try {
            Collections.sort(users, userComparator);
            sortFailCount.set(0);
            return users;
        }
        catch (IllegalArgumentException e) {
            // Retry sorting a limited number of times before giving up
            if (sortFailCount.getAndIncrement() == MAX_SORT_ATTEMPTS) {
                logger.error("Reached sort retry limit", e);
                sortFailCount.set(0);
                return users;
            }

            return getSortedUsers();
        }
    }
}
