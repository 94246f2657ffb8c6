/*
 * Holds the same snapshot as the login event but has type "userLogout", so receivers can tell the
 * two apart.
 */
package com.evleren.panel.lib.core.event;

import com.evleren.panel.lib.core.model.UserLogin;

/**
 * User logout event.
 *
 */
public class UserLogoutEvent extends BaseUserLoginEvent
{
    private static final long serialVersionUID = -250537264640393529L;
    
    public UserLogoutEvent(String coreServerId, UserLogin userLogin)
    {
        super("userLogout", coreServerId, userLogin);
    }
}
