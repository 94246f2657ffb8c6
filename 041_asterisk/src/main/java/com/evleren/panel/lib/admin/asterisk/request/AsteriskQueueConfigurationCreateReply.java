package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskQueueConfigurationCreateReply extends Reply {

    private static final long serialVersionUID = 1L;

    public AsteriskQueueConfigurationCreateReply() {
    }

    public AsteriskQueueConfigurationCreateReply(Exception exception) {
        super(exception);
    }

    /**
     * A refusal that is no error, such as a reached license limit, goes back as a message.
     */
    public AsteriskQueueConfigurationCreateReply(String message) {
        super(message);
    }
}
