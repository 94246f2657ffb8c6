/*
 * Reply that returns a SavedUserSession to the requester on success, or carries an exception on
 * failure.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.core.model.SavedUserSession;

public class AuthenticationTokenReply extends Reply{


	private static final long serialVersionUID = -7175690363136363859L;
	
	private SavedUserSession savedUserSession;

	public AuthenticationTokenReply(SavedUserSession savedUserSession) {
		this.savedUserSession = savedUserSession;
	}
	
	
	/**
	 * On failure savedUserSession is left null, so getSavedUserSession returns null for an error
	 * reply.
	 */
	public AuthenticationTokenReply(Exception e) {
		super(e);
		
	}


	public SavedUserSession getSavedUserSession() {
		return savedUserSession;
	}

}
