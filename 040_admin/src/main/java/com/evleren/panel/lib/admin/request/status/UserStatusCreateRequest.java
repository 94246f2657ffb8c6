/*
 * Adds only constructors to UserStatusConfigRequest, so a create is told apart from a delete or
 * edit by its type alone.
 */
package com.evleren.panel.lib.admin.request.status;

import com.evleren.panel.lib.admin.model.UserStatusConfig;

public class UserStatusCreateRequest extends UserStatusConfigRequest {

	private static final long serialVersionUID = 1L;

	public UserStatusCreateRequest() {}
    public UserStatusCreateRequest(UserStatusConfig userStatusConfig) {
        super(userStatusConfig);
    }

}
