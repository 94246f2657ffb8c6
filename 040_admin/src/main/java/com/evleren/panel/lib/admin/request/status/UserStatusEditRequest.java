/*
 * Differs from the create and delete variants only in that its one-argument constructor also sets
 * the update flag inherited from Request.
 */
package com.evleren.panel.lib.admin.request.status;

import com.evleren.panel.lib.admin.model.UserStatusConfig;

public class UserStatusEditRequest extends UserStatusConfigRequest {

	private static final long serialVersionUID = 1L;

	public UserStatusEditRequest() {}
    public UserStatusEditRequest(UserStatusConfig userStatusConfig) {
        super(userStatusConfig);
        setUpdate(true);
    }

}
