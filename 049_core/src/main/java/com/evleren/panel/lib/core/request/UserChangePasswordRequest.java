/*
 * Asks for one user's password, named by id, to be set to the given text, which the request holds
 * exactly as passed. The no-arg constructor leaves both fields null.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;

public class UserChangePasswordRequest extends Request {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String password;

	public UserChangePasswordRequest() {
	}

	/**
	 * Only the user id is kept; a null user throws NullPointerException.
	 */
	public UserChangePasswordRequest(User user, String password) {
		this.userId = user.getId();
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}
}
