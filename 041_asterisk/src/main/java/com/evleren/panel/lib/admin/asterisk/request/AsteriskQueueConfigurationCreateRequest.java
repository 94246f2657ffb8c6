/*
 * Wraps one queue configuration to be created and exposes it only through getQueue; there is no
 * setter, so the queue is fixed at construction.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskQueueConfigurationCreateRequest extends Request {

    private static final long serialVersionUID = 1L;

    private AsteriskQueueConfiguration queue;

    /**
     * Leaves queue null, so getQueue returns null.
     */
    public AsteriskQueueConfigurationCreateRequest() {
    }

    public AsteriskQueueConfigurationCreateRequest(AsteriskQueueConfiguration queue) {
        this.queue = queue;
    }

    public AsteriskQueueConfiguration getQueue() {
        return queue;
    }

}
