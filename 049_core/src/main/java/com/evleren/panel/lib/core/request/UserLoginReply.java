/*
 * Reply to a login that returns just the id of the resulting UserLogin, or an exception on
 * failure.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.core.model.UserLogin;

public class UserLoginReply extends Reply {

	private String userLoginId;
	
	private static final long serialVersionUID = 1L;
	
	public UserLoginReply(){}
	
	/**
	 * userLogin must be non-null; only its id is kept.
	 */
	public UserLoginReply(UserLogin userLogin){
		this.userLoginId = userLogin.getId();
	}
	
	
	/**
	 * On failure userLoginId stays null.
	 */
	public UserLoginReply(Exception exception){
		super(exception);
	}


	public String getUserLoginId() {
		return userLoginId;
	} 
}
