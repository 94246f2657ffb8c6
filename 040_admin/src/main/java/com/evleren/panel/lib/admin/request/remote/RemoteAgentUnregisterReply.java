/*
 * Answers a remote agent unregistration. The exception constructor passes the error to Reply, and
 * the empty constructor passes none.
 */
package com.evleren.panel.lib.admin.request.remote;

import com.evleren.panel.lib.communication.request.Reply;

public class RemoteAgentUnregisterReply extends Reply {

    private static final long serialVersionUID = 1L;

    public RemoteAgentUnregisterReply() { }

    public RemoteAgentUnregisterReply(Exception exception) {
        super(exception);
    }

}
