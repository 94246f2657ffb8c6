package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskQueueConfigurationEditReply extends Reply {

    private static final long serialVersionUID = 1L;

    public AsteriskQueueConfigurationEditReply() {
    }

    public AsteriskQueueConfigurationEditReply(Exception exception) {
        super(exception);
    }

    /**
     * A refusal that is no error, such as a reached license limit, goes back as a message.
     */
    public AsteriskQueueConfigurationEditReply(String message) {
        super(message);
    }
}
