/*
 * User action that builds its own Vaadin component, using the user component and button item
 * handed in through setters. Instances order by their sort order, so several can be arranged
 * within one user component.
 */
package com.evleren.panel.client.user.action;

import com.vaadin.ui.Component;
import com.evleren.panel.vaadin.shared.ui.UserButtonItem;
import com.evleren.panel.vaadin.ui.UserComponent;

public abstract class UserActionComponent implements UserAction, Comparable<UserActionComponent> {
    
    protected UserComponent userComponent;
    
    protected UserButtonItem userButtonItem;
    
    public void setUserComponent(UserComponent userComponent) {
        this.userComponent = userComponent;
    }
    
    public void setUserButtonItem(UserButtonItem userButtonItem) {
        this.userButtonItem = userButtonItem;
    }
    
    public abstract Component buildComponent();
    
    /**
     * Used for sorting multiple UserActionComponents in the same UserComponent.
     * 
     * @return sort order.
     */
    public abstract int getSortOrder();
    
    @Override
    public int compareTo(UserActionComponent o) {
        // Lower sort orders come first: 2 against 5 gives -3, so this one sorts ahead.
        return getSortOrder() - o.getSortOrder();
    }
    
}
