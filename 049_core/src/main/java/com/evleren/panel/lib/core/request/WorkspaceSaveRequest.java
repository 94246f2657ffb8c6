/*
 * Request to store a user's WorkspaceConfiguration under that user's id.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.WorkspaceConfiguration;

public class WorkspaceSaveRequest extends Request {



	private static final long serialVersionUID = -7785679661369664048L;
	
	
	private String userId;


	private WorkspaceConfiguration workspace;

	
	public WorkspaceSaveRequest() {
		
	}
	
	
	public WorkspaceSaveRequest(String userId, WorkspaceConfiguration workspace) {
		this.userId = userId;
		this.workspace = workspace;
		// Marks the request as an update through the inherited setUpdate; the no-argument
		// constructor leaves that flag at Request's default.
		setUpdate(true);
	}


	public String getUserId() {
		return userId;
	}


	public WorkspaceConfiguration getWorkspace() {
		return workspace;
	}
}
