/*
 * Request asking whether a saved session exists for a client address, port and session identifier;
 * fields are set only by the constructor and read through getters.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;

public class UserSavedSessionCheckRequest extends Request {
	

	
	private static final long serialVersionUID = -7767009944285010215L;

	private String ip;
	private int port;
	private String sessionIdentifier;
	

	public UserSavedSessionCheckRequest() {
		
	}
	
	
	public UserSavedSessionCheckRequest(String ip, int port, String sessionIdentifier) {
		this.ip = ip;
		this.port = port;
		this.sessionIdentifier = sessionIdentifier;
	}


	/**
	 * Static accessor for the serialization id; it carries no request data.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}


	public String getIp() {
		return ip;
	}


	public int getPort() {
		return port;
	}


	public String getSessionIdentifier() {
		return sessionIdentifier;
	}
	
	
}
