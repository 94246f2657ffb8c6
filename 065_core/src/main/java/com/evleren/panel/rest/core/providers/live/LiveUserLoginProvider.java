/*
 * Lists or finds the logins of the parent User resource, looking them up only by id, and publishes
 * a found login for nested resources.
 */
package com.evleren.panel.rest.core.providers.live;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;

public class LiveUserLoginProvider extends DefaultRestResourceProvider
{
    @Override
    protected Object generateResource(String queryValue, boolean byKey)
    {
        if (queryValue == null)
        {
            return ((User) getParentInstance()).getUserLogins().values();
        }

        // Logins are looked up only by "id" here, so every by-key query yields null.
        if (byKey)
        {
            return null;
        }

        UserLogin userLogin = ((User) getParentInstance()).getUserLogins().get("id", queryValue);

        if (userLogin != null)
        {
            // Stored only on a match, so nested resources see no login property for a miss.
            addSubResourceProperty("com.evleren.panel.core.user.login", userLogin);
        }

        return userLogin;
    }
}
