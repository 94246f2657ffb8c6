/*
 * Has the same payload as UserStatusConfigRequest; only the class type marks the request as
 * deleting that status.
 */
package com.evleren.panel.lib.admin.request.status;

import com.evleren.panel.lib.admin.model.UserStatusConfig;

public class UserStatusDeleteRequest extends UserStatusConfigRequest {

	private static final long serialVersionUID = 1L;

	public UserStatusDeleteRequest() {}
    public UserStatusDeleteRequest(UserStatusConfig userStatusConfig) {
        super(userStatusConfig);
    }

}
