/*
 * A Reply type with no fields of its own; each constructor passes to Reply's matching one: empty,
 * exception or message.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.communication.request.Reply;

public class EnableUserReply extends Reply {

	private static final long serialVersionUID = 1L;

	public EnableUserReply() {}

	public EnableUserReply(Exception exception) {
		super(exception);
	}

	public EnableUserReply(String message) {
		super(message);
	}
}
