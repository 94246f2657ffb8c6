/*
 * Reply to a user-group delete, with no payload; the exception constructor passes the failure on
 * to Reply.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.communication.request.Reply;

public class UserGroupConfigurationDeleteReply extends Reply {

    private static final long serialVersionUID = 1L;

    public UserGroupConfigurationDeleteReply() {}

    public UserGroupConfigurationDeleteReply(Exception exception) {
        super(exception);
    }

}
