/*
 * Login event with type "userLogin"; all of its fields come from the base constructor's snapshot
 * of the UserLogin.
 */
package com.evleren.panel.lib.core.event;

import com.evleren.panel.lib.core.model.UserLogin;

/**
 * User login event.
 *
 */
public class UserLoginEvent extends BaseUserLoginEvent
{
    private static final long serialVersionUID = -250537264640393529L;
    
    public UserLoginEvent(String coreServerId, UserLogin userLogin)
    {
        super("userLogin", coreServerId, userLogin);
    }
}
