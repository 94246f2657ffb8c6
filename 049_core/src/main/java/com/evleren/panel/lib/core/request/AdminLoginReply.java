/*
 * Reply telling the caller whether an admin login succeeded.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AdminLoginReply extends Reply{

	private final boolean authenticated;
	
	private static final long serialVersionUID = 1L;
	
	
	public AdminLoginReply() {
		this.authenticated = false; 
	}
	
	
	public AdminLoginReply(boolean authenticated) {
		this.authenticated = authenticated;
	}
	
	/**
	 * Failure reply: the exception goes to Reply and authenticated is forced false, so an error
	 * never reads as a successful login.
	 */
	public AdminLoginReply(Exception e) {
		super(e);
		this.authenticated = false;
	}


	public boolean isAuthenticated() {
		return authenticated;
	}

}
