/*
 * Reply to a disable-user request, carrying no payload; the exception constructor passes the
 * failure on to Reply.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.communication.request.Reply;

public class DisableUserReply extends Reply {

	private static final long serialVersionUID = 5349049908580146766L;

	public DisableUserReply() {}
	public DisableUserReply(Exception exception) {
		super(exception);
	}
}
