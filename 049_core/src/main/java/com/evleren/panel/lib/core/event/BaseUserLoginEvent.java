/*
 * Base class for login-related core-server events. At construction it copies identifying fields of
 * a UserLogin into the inherited properties map, so the event holds a snapshot, not a reference to
 * the login. Getters cast the stored entries back to their types, and setters overwrite them.
 */
package com.evleren.panel.lib.core.event;

import com.evleren.panel.lib.core.model.UserLogin;

/**
 * User login event.
 *
 */
public abstract class BaseUserLoginEvent extends CoreServerEvent
{
    private static final long serialVersionUID = -6830819992438370411L;
    
    public BaseUserLoginEvent(String type, String coreServerId, UserLogin userLogin)
    {
        super(type, coreServerId);
        // userLogin and its user must be non-null; each value is read only once, here.
        properties.put("userLoginId", userLogin.getId());
        properties.put("userId", userLogin.getUser().getId());
        properties.put("username", userLogin.getUser().getUserName());
        properties.put("ip", userLogin.getIp());
        properties.put("port", userLogin.getPort());
    }

    public String getUserLoginId()
    {
        return (String) properties.get("userLoginId");
    }

    public void setUserLoginId(String userLoginId)
    {
        properties.put("userLoginId", userLoginId);
    }

    public String getUserId()
    {
        return (String) properties.get("userId");
    }

    public void setUserId(String userId)
    {
        properties.put("userId", userId);
    }

    public String getUsername()
    {
        return (String) properties.get("username");
    }

    public void setUsername(String username)
    {
        properties.put("username", username);
    }

    public String getIp()
    {
        return (String) properties.get("ip");
    }

    public void setIp(String ip)
    {
        properties.put("ip", ip);
    }

    /**
     * The cast needs the "port" entry to be an Integer, as the constructor and setPort store it.
     */
    public int getPort()
    {
        return (Integer) properties.get("port");
    }

    public void setPort(int port)
    {
        properties.put("port", port);
    }
}
