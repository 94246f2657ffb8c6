/*
 * Request holding one UserConfiguration under the full variant. It is identical in structure to
 * SetUserLiteRequest, so the receiver tells the two apart by class only.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class SetUserFullRequest extends Request {

	private static final long serialVersionUID = 1L;

	private UserConfiguration user;

	public SetUserFullRequest() {}
	public SetUserFullRequest(UserConfiguration u) {
		user = u;
	}

	public UserConfiguration getUser() {
		return user;
	}

	public void setUser(UserConfiguration user) {
		this.user = user;
	}

}
