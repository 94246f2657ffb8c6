package com.evleren.panel.rest.core.request;

/**
 * JSON body of a POST to core/{serverId}/authToken: the credentials to log into the core server
 * with.
 */
public class AuthenticationTokenRestRequest {

	private String username;

	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
