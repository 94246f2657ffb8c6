/*
 * Empty reply acknowledging a logout; the exception constructor hands a failure on to Reply.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Reply;

public class UserLogoutReply extends Reply {

	
	private static final long serialVersionUID = 1L;
	
	public UserLogoutReply(){}
	
	
	public UserLogoutReply(Exception exception){
		super(exception);
	}
}
