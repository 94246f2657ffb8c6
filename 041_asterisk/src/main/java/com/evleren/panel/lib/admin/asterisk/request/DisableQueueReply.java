/*
 * Reply type built either empty or around an exception; unlike the enable and create replies, it
 * has no message form for a refusal.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class DisableQueueReply extends Reply {

    private static final long serialVersionUID = 1L;

    public DisableQueueReply() {
    }

    public DisableQueueReply(Exception exception) {
        super(exception);
    }
}
