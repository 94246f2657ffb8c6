/*
 * Carries one flag saying whether permissions should be enabled. The flag is final and is set only
 * by the constructor.
 */
package com.evleren.panel.lib.admin.request.permission;

import com.evleren.panel.lib.communication.request.Request;

public class PermissionEnableRequest extends Request {

    private static final long serialVersionUID = -6400974249472137079L;

    private final boolean enabled;


    public PermissionEnableRequest(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
