/*
 * A Reply type with no fields of its own; each constructor passes to Reply's matching one: empty,
 * with an exception, or with a message.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.communication.request.Reply;

public class UserConfigurationAddReply extends Reply {

	private static final long serialVersionUID = 1L;

	public UserConfigurationAddReply() {}

	public UserConfigurationAddReply(Exception exception) {
		super(exception);
	}

	public UserConfigurationAddReply(String message) {
		super(message);
	}
}
