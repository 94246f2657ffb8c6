package com.evleren.panel.client.user.action;

import com.evleren.panel.client.account.XUserAccountObject;

import java.util.Set;

/**
 * Common interface for user action providers.
 * 
 * The XUserActionProvider must be registered using the component.factory setting with the following name: 
 * 
 * com.evleren.panel.client.user.action.XUserActionProvider
 * 
 * The following settings must be provided to startup:
 *   
 *   user The User using this XUserActionProvider.
 *   app  The ClientRootUI using this XUserActionProvider.
 * 
 */
public interface XUserActionProvider extends XUserAccountObject {
    
    /**
     * Name the provider's component factory must be registered under.
     */
    public static final String FACTORY_NAME                  = "com.evleren.panel.client.user.action.XUserActionProvider";
    
    /**
     * Key in startup settings specifying the User using the XUserActionProvider.
     */
    public static final String USER_FACTORY_KEY = "user";
    
    /**
     * Key in startup settings specifying the ClientRootUI using the XUserActionProvider.
     */
    public static final String APPLICATION_FACTORY_KEY = "app";
    
    /**
     * Collection name in change events for added and removed user actions.
     */
    public static final String USER_ACTION_COLLECTION_NAME = "userAction";
    
    /**
     * Called whenever somebody wants to access the user actions.
     * 
     * @return Set of user actions.
     */
    public Set<XUserAction> getUserActions();
    
}
