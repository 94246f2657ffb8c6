/*
 * Reply to a user-group edit, with no payload; the exception constructor passes any failure to
 * Reply.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.communication.request.Reply;

public class UserGroupConfigurationEditReply extends Reply {

	private static final long serialVersionUID = 1L;

	public UserGroupConfigurationEditReply() {}
	public UserGroupConfigurationEditReply(Exception exception) {
        super(exception);
    }

}
