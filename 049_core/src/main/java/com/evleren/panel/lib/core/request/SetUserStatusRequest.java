/*
 * Permission-checked request to set a status on a target user; the requester's id is stored by
 * PermissibleRequest and the target only as its id.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;

public class SetUserStatusRequest extends PermissibleRequest {

	
	private static final long serialVersionUID = 1L;
	
	private String userId;
	private UserStatus status;
	
	
	public SetUserStatusRequest(){}
	
	/**
	 * requestingUser may be null, but a null user throws NullPointerException.
	 */
	public SetUserStatusRequest(User requestingUser, User user, UserStatus status){
		super(requestingUser);
		this.userId = user.getId();
		this.status = status;
	} 

	public String getUserId() {
		return userId;
	}

	/**
	 * Replaces the target id; a null user throws NullPointerException.
	 */
	public void setUser(User user) {
		this.userId = user.getId();
	}

	public UserStatus getStatus() {
		return status;
	}

	public void setStatus(UserStatus status) {
		this.status = status;
	}

	
}
