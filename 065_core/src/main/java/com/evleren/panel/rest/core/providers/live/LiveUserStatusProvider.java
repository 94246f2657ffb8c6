/*
 * Returns the status of the parent User as a single resource; it serves no lookups, and it refuses
 * users that are disabled or not full users.
 */
package com.evleren.panel.rest.core.providers.live;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LiveUserStatusProvider extends DefaultRestResourceProvider
{
    @Override
    protected Object generateResource(String queryValue, boolean byKey)
    {
        // Status has no sub-items, so any query value yields null.
        if (queryValue != null)
        {
            return null;
        }

        User user = (User) getParentInstance();

        // Both conditions are required; either one failing gives a 403 response.
        if (!user.isEnabled() || !user.isFull())
        {
            throw new WebApplicationException("User is not enabled or not a full user", Response.Status.FORBIDDEN);
        }

        UserStatus userStatus = user.getUserStatus();

        // Published for nested resources before being returned.
        addSubResourceProperty("com.evleren.panel.core.user.status", userStatus);
        
        return userStatus;
    }
}
