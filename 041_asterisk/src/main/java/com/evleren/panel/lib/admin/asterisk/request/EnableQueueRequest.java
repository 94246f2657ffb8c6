/*
 * Holds the queue configuration to enable, the counterpart of DisableQueueRequest.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class EnableQueueRequest extends Request {
    private AsteriskQueueConfiguration queue;
    
    private static final long serialVersionUID = 1L;

    public EnableQueueRequest() {
    }

    /**
     * Only stores the queue, with no setUpdate call; the no-argument form leaves it null until
     * setQueue.
     */
    public EnableQueueRequest(AsteriskQueueConfiguration queue) {
        this.queue = queue;
    }

    public AsteriskQueueConfiguration getQueue() {
        return queue;
    }

    public void setQueue(AsteriskQueueConfiguration queue) {
        this.queue = queue;
    }
}
