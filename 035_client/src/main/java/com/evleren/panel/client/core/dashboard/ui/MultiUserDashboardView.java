/*
 * Declares what a multi-user dashboard view offers its dashboard widget: adding, removing, sorting
 * and filtering users, a settings component whose input settingsSaved applies, and a string
 * configuration map to save and restore. Each implementation reports its layout through ViewType.
 */
package com.evleren.panel.client.core.dashboard.ui;

import com.vaadin.ui.Component;
import com.evleren.panel.client.account.filter.UserAccountFilter;
import com.evleren.panel.client.core.dashboard.MultiUsersDashboardWidget;
import com.evleren.panel.lib.core.model.User;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * View component that holds the UserOverviewWidget components that are used in the multiuser dashboard
 * 
 * 
 */
public interface MultiUserDashboardView extends Component {
    
    public enum ViewType {
        BOX, LIST
    }
    
    /**
     * A user ordering that also reports its sort direction and an identifier for the sort type.
     */
    public interface UserComparator extends Comparator<User> {
        public boolean isSortDescending();
        public String getSortTypeId();
    }
    
    public ViewType getViewType ();

    public void setDashboardWidget (MultiUsersDashboardWidget widget);

    public Component getSettingsComponent();

    public boolean settingsSaved();
    
    /**
     * In the box implementation, sorting and filtering are skipped while this is true.
     */
    public void setInitializing (boolean initializing);
    
    public void setUserComparator(UserComparator userComparator);

    public void setUserAccountFilters(Set<UserAccountFilter> userAccountFilters);

    public void addUser (final User user);

    public void removeUser (User user);

    public void sortUsers ();

    public void filterUsers ();

    public void setMoving (boolean moving);

    public void setConfiguration (Map<String, String> configuration);
    
    /**
     * Fills the map the caller passes in instead of returning a new one.
     */
    public void getConfiguration (Map<String, String> configuration);
}
