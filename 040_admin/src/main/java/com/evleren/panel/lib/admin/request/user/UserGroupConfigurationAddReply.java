/*
 * Reply to a user-group add, with no payload; the exception constructor hands any failure to
 * Reply.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.communication.request.Reply;

public class UserGroupConfigurationAddReply extends Reply {

    private static final long serialVersionUID = 1L;

    public UserGroupConfigurationAddReply() { }
    public UserGroupConfigurationAddReply(Exception exception) {
        super(exception);
    }

}
