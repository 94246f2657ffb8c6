/*
 * Carries one UserStatusConfig inside a Request. The create, delete and edit status requests
 * extend this class and add only constructors, so the payload always travels in this one field.
 */
package com.evleren.panel.lib.admin.request.status;

import com.evleren.panel.lib.admin.model.UserStatusConfig;
import com.evleren.panel.lib.communication.request.Request;

public class UserStatusConfigRequest extends Request {
    private UserStatusConfig userStatusConfig;

    private static final long serialVersionUID = 3555002387144891535L;

    /**
     * Leaves userStatusConfig null until setUserStatusConfig is called.
     */
    public UserStatusConfigRequest() {}
    public UserStatusConfigRequest(UserStatusConfig userStatusConfig) {
        this.userStatusConfig = userStatusConfig;
    }

    public UserStatusConfig getUserStatusConfig() {
        return userStatusConfig;
    }

    public void setUserStatusConfig(UserStatusConfig userStatusConfig) {
        this.userStatusConfig = userStatusConfig;
    }

}
