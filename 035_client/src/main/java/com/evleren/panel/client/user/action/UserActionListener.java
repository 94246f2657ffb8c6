package com.evleren.panel.client.user.action;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.lib.core.model.User;

/**
 * Listener for the user actions offered to a user.
 */
public interface UserActionListener {
    
    public ClientRootUI getApp();
    
    public UserAccount getActiveAccount();
    
    /**
     * Provides the user whose user actions this listener is interested in.
     * 
     * @return the user.
     */
    public User getUser();
    
    /**
     * Called by providers when actions for the user from getUser appear or disappear.
     */
    public void userActionAdded(UserAction userAction);
    public void userActionRemoved(UserAction userAction);
    
}
