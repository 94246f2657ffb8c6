package com.evleren.panel.client.ui;

import com.vaadin.ui.Component;
import com.evleren.panel.client.module.ViewClientModule;

/**
 * The main-workspace view client module allows components to be placed within
 * the header/page sections of the main workspace
 */
public interface MainWorkspaceClientModule extends ViewClientModule {

    /**
     * Constant used to identify the factory that creates these client-modules
     */
    public static final String FACTORY_NAME = "com.evleren.panel.client.module.view.main_workspace";

    /**
     * Adds the given component to the set of invisible objects.
     * 
     * @param component The component to add as an invisible component
     */
    public void addInvisibleComponent(Component component);

    /**
     * Removes the give component from the set of invisible components (if 
     * present)
     * @param component The component to remove
     */
    public void removeInvisibleComponent(Component component);

    /**
     * Sets the component that will be used as the dashboard
     * @param component The component that should be displayed as part of the dashboard
     */
    public void setDashboardComponent(Component component);
    
    /**
     * Sets the component used for the user menu.
     * @param component The component to set to display the pop-up user menu
     */
    public void setUserMenuComponent(Component component);  

    /**
     * Sets the component that will be used as the notification menu.
     * 
     * @param component The component to set to display the notification menu
     */
    public void setNotificationMenuComponent(Component component);        

    /**
     * Sets the component to use as an overlay whenever the feedback 
     * functionality is activated.
     * 
     * @param component The component to use as the feedback mode overlay
     */
    public void setFeedbackOverlayComponent(Component component);      
    
    /**
     * Sets the component that should be displayed to show the status of
     * client actions.
     * 
     * @param component The component that should be displayed to allow user
     *  to see the result of client actions
     */
    public void setClientActionComponent(Component component);
}
