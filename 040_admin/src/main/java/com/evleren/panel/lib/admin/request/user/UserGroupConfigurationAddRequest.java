/*
 * Request carrying one UserGroupConfiguration to add. With no setter, the group can be given only
 * through the constructor, and the no-arg form leaves it null for whatever reads
 * getUserGroupConfiguration.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class UserGroupConfigurationAddRequest extends Request {

    private UserGroupConfiguration userGroupConfiguration;

    private static final long serialVersionUID = 1L;

    public UserGroupConfigurationAddRequest() { }
    public UserGroupConfigurationAddRequest(UserGroupConfiguration userGroupConfiguration) {
        this.userGroupConfiguration = userGroupConfiguration;
    }

    public UserGroupConfiguration getUserGroupConfiguration() {
        return userGroupConfiguration;
    }

}
