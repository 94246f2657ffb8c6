package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;

import java.util.UUID;

public class UserLoginRequest extends Request {

	private static final long serialVersionUID = 1L;

	/**
	 * Unique per request; the server stores it on the resulting user login.
	 */
	private final String id = UUID.randomUUID().toString();
	private String userName;
	private String password;
	private String ip;
	private int port;
	private String savedSessionId;

	public UserLoginRequest() {
	}

	/**
	 * A null savedSessionId means the login is not remembered.
	 */
	public UserLoginRequest(String userName, String password, String ip, int port, String savedSessionId) {
		this.userName = userName;
		this.password = password;
		this.ip = ip;
		this.port = port;
		this.savedSessionId = savedSessionId;
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getSavedSessionId() {
		return savedSessionId;
	}
}
