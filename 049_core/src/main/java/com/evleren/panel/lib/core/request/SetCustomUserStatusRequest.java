/*
 * Permission-checked request to set a custom status on a target user; the requesting user's id
 * goes to PermissibleRequest while the target user is kept only as its id.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;

public class SetCustomUserStatusRequest extends PermissibleRequest {

	
	private static final long serialVersionUID = -6685360915791343665L;
	
	private String userId;
	private UserStatus userStatus;
	
	
	public SetCustomUserStatusRequest(){}
	
	/**
	 * requestingUser may be null, giving a null requesting id, but user must not be, since its
	 * getId is called here.
	 */
	public SetCustomUserStatusRequest(User requestingUser, User user, UserStatus userStatus){
		super(requestingUser);
		this.userId = user.getId();
		this.userStatus = userStatus;
	} 

	public String getUserId() {
		return userId;
	}

	public void setUser(User user) {
		this.userId = user.getId();
	}

	public UserStatus getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(UserStatus userStatus) {
		this.userStatus = userStatus;
	}

	
}
