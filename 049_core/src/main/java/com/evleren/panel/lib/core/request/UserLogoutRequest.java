/*
 * Request to end one login session, identified by the UserLogin id.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.UserLogin;

public class UserLogoutRequest extends Request {

	private static final long serialVersionUID = 1L;
	
	private String userLoginId;
	
	public UserLogoutRequest(){}
	

	public UserLogoutRequest(UserLogin userLogin){
		this.userLoginId = userLogin.getId();
	}
	
	public String getUserLoginId() {
		return userLoginId;
	}

	/**
	 * Replaces the stored id; the UserLogin object itself is not kept, and a null argument throws
	 * NullPointerException.
	 */
	public void setUserLogin(UserLogin userLogin) {
		this.userLoginId = userLogin.getId();
	}

	
}
