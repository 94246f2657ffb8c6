/*
 * A Request carrying an administrator's user name and password, fixed at construction; there are
 * no setters.
 */
package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.communication.request.Request;

/**
 * A request to authenticate an administrator by user name and password.
 */
public class AdminAuthenticationRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private String userName;

    private String password;

    public AdminAuthenticationRequest(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }
}
