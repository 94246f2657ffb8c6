/*
 * Request carrying a Set of UserGroupConfiguration to delete. The constructor keeps the caller's
 * set reference rather than a copy, so changes made to that set afterwards are visible through the
 * getter; the no-arg form leaves it null.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Set;

public class UserGroupConfigurationDeleteRequest extends Request {

    private Set<UserGroupConfiguration> userGroupConfigurations;

    private static final long serialVersionUID = 1L;

    public UserGroupConfigurationDeleteRequest() { }
    public UserGroupConfigurationDeleteRequest(Set<UserGroupConfiguration> usergroupconfigurations) {
        this.userGroupConfigurations = usergroupconfigurations;
    }

    public Set<UserGroupConfiguration> getUserGroupConfigurations() {
        return userGroupConfigurations;
    }

}
