/*
 * Lists or finds users of the CoreServerModel that LiveCoreServerProvider published as a
 * sub-resource property, and publishes a found user for nested providers such as the status
 * action.
 */
package com.evleren.panel.rest.core.providers.live;

import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;

public class LiveUserProvider extends DefaultRestResourceProvider
{
    @Override
    protected Object generateResource(String queryValue, boolean byKey)
    {
        // Relies on LiveCoreServerProvider having resolved a core server earlier in the same path.
        CoreServerModel coreServerModel = (CoreServerModel) getSubResourceProperties()
                .get("com.evleren.panel.core.model");

        if (queryValue == null)
        {
            return coreServerModel.getUsers().values();
        }

        // A by-key query matches the user name, any other query the user id.
        String index = byKey ? "userName" : "id";
        
        User user = coreServerModel.getUsers().get(index, queryValue);
        
        if (user != null)
        {
            addSubResourceProperty("com.evleren.panel.core.user", user);
        }
        
        return user;
    }
}
