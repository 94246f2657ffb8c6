/*
 * Reply to a saved-session check: the matching login id on success, null on failure.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.core.model.UserLogin;

public class UserSavedSessionCheckReply extends Reply {


	private static final long serialVersionUID = -3351143762011774111L;

	
	private String userLoginId;
	
	
	public UserSavedSessionCheckReply(){
		
	}
	
	
	public UserSavedSessionCheckReply(UserLogin userLogin){
		this.userLoginId = userLogin.getId();
	}


	public String getUserLoginId() {
		return userLoginId;
	}
	

	/**
	 * The explicit null only restates the field default; an error reply never carries a login id.
	 */
	public UserSavedSessionCheckReply(Exception e) {
		super(e);
		this.userLoginId = null;
	}
	
}
