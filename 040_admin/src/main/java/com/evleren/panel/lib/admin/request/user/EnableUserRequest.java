/*
 * Wraps a single UserConfiguration naming the user to enable. The field is settable after
 * construction, and the no-arg constructor leaves it null until setUser is called.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class EnableUserRequest extends Request {

	private static final long serialVersionUID = 1L;

	private UserConfiguration user;

	public EnableUserRequest() {}
	public EnableUserRequest(UserConfiguration u) {
		user = u;
	}

	public UserConfiguration getUser() {
		return user;
	}

	public void setUser(UserConfiguration user) {
		this.user = user;
	}

}
