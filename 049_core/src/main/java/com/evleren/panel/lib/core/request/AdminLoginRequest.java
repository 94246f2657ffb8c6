/*
 * Carries an administrator's login attempt as a request: user name, password, and the client's ip
 * and port. Fields are set only by the four-argument constructor and have no setters; the
 * no-argument form leaves the strings null and port 0.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;

public class AdminLoginRequest extends Request {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	private String ip;
	private int port;

	public AdminLoginRequest() {
	}

	public AdminLoginRequest(String userName, String password, String ip, int port) {
		this.userName = userName;
		this.password = password;
		this.ip = ip;
		this.port = port;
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
}
