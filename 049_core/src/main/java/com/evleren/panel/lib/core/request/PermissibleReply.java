/*
 * Reply stating whether a requested action was allowed, optionally together with an error.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Reply;

public class PermissibleReply extends Reply {

	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts false, so replies built with no arguments or from an exception deny by default.
	 */
	private boolean allowed = false;
	
	
	public PermissibleReply(){}
	
	
	public PermissibleReply(boolean allowed){
		this.allowed = allowed; 
	}
	
	
	/**
	 * Lets an error message travel alongside an explicit allowed value.
	 */
	public PermissibleReply(String error, boolean allowed){
		super(error);
		this.allowed = allowed; 
	}
	
	
	public PermissibleReply(Exception e){
		super(e);
	}


	public boolean isAllowed() {
		return allowed;
	}


	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}
	
}
