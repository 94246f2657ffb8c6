/*
 * Reply to a permission edit request; the second constructor passes an exception to the base
 * Reply.
 */
package com.evleren.panel.lib.admin.request.permission;

import com.evleren.panel.lib.communication.request.Reply;

public class PermissionEditReply extends Reply {

	private static final long serialVersionUID = 1L;

	public PermissionEditReply() {
		super();
	}

	public PermissionEditReply(Exception e) {
		super(e);
	}

}
