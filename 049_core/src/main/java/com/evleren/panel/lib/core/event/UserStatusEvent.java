/*
 * Records a user's identity and current status as a "userStatus" core-server event. The
 * constructor copies the values into the properties map once, so later changes to the user's
 * UserStatus do not show up here. The setters edit only this copy.
 */
package com.evleren.panel.lib.core.event;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;

/**
 * User status event.
 *
 */
public class UserStatusEvent extends CoreServerEvent
{
    private static final long serialVersionUID = -3849976416482310760L;

    public UserStatusEvent(String coreServerId, User user)
    {
        super("userStatus", coreServerId);
        properties.put("userId", user.getId());
        properties.put("username", user.getUserName());
        // getUserStatus() must be non-null, because each of the following lines reads from it.
        UserStatus userStatus = user.getUserStatus();
        properties.put("name", userStatus.getName());
        properties.put("statusType", userStatus.getType());
        properties.put("note", userStatus.getNote());
        // getReturnTime casts this entry to Long and unboxes it, so a null here would throw
        // NullPointerException when it is read.
        properties.put("returnTime", userStatus.getReturnTime());
        // isUserCreated reads this back by unboxing a Boolean.
        properties.put("userCreated", userStatus.isUserCreated());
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

    public String getName()
    {
        return (String) properties.get("name");
    }

    public void setName(String name)
    {
        properties.put("name", name);
    }

    public String getStatusType()
    {
        return (String) properties.get("statusType");
    }

    public void setStatusType(String statusType)
    {
        properties.put("statusType", statusType);
    }

    public String getNote()
    {
        return (String) properties.get("note");
    }

    public void setNote(String note)
    {
        properties.put("note", note);
    }

    public long getReturnTime()
    {
        return (Long) properties.get("returnTime");
    }

    public void setReturnTime(long returnTime)
    {
        properties.put("returnTime", returnTime);
    }

    public boolean isUserCreated()
    {
        return (Boolean) properties.get("userCreated");
    }

    public void setUserCreated(boolean userCreated)
    {
        properties.put("userCreated", userCreated);
    }
}
