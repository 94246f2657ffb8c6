package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;

public class PermissibleRequest extends Request {

	private static final long serialVersionUID = 1L;
	
	public String requestingUserId;
	
	

	public PermissibleRequest() {
		
	}
	
	public PermissibleRequest(User requestingUser) {
		
		// A null requesting user is accepted here and gives a null id.
		this.requestingUserId = requestingUser != null ? requestingUser.getId() : null;
	}

	/**
	 * The id of the user that has requested the resource related or implied by the {@code Request}.
	 */
	public String getRequestingUserId() {
		return requestingUserId;
	}

	/**
	 * Unlike the constructor, this throws NullPointerException on a null user.
	 */
	public void setRequestingUser(User requestingUser) {
		this.requestingUserId = requestingUser.getId();
	}

	
}
