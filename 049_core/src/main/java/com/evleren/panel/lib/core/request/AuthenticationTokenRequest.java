/*
 * Request carrying a username and password for an authentication token; values come only through
 * the two-argument constructor, and the no-argument form leaves both null.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;

public class AuthenticationTokenRequest extends Request {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;

	public AuthenticationTokenRequest() {
	}

	public AuthenticationTokenRequest(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
