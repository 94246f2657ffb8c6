package com.evleren.panel.client.user.action;

/**
 * Common interface for user action providers.
 * User action providers are instantiated using an OSGi component factory.
 */
public interface UserActionProvider {
    
    /**
     * Registers a listener for the user actions of this provider.
     * 
     * @param userActionListener
     */
    public void registerUserActionListener(UserActionListener userActionListener);
    
    /**
     * Counterpart of registerUserActionListener. The manager calls it when a listener for that
     * user leaves.
     */
    public void unregisterUserActionListener(UserActionListener userActionListener);
    
}
