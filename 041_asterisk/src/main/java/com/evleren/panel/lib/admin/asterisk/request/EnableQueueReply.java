package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class EnableQueueReply extends Reply {

    private static final long serialVersionUID = 1L;

    public EnableQueueReply() {
    }

    public EnableQueueReply(Exception exception) {
        super(exception);
    }

    /**
     * A refusal that is no error, such as a reached license limit, goes back as a message.
     */
    public EnableQueueReply(String message) {
        super(message);
    }
}
