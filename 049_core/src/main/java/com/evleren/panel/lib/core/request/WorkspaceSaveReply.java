/*
 * Empty acknowledgement for a workspace save; the exception constructor hands a failure on to
 * Reply.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Reply;

public class WorkspaceSaveReply extends Reply {


	private static final long serialVersionUID = 1331621536131502869L;
	
	
	public WorkspaceSaveReply() {
		
	}
	
	
	public WorkspaceSaveReply(Exception e) {
		super(e);
	}
}
