/*
 * Holds the queue configuration to disable, set either at construction or later through setQueue.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class DisableQueueRequest extends Request {
    private AsteriskQueueConfiguration queue;
    
    private static final long serialVersionUID = 1L;

    public DisableQueueRequest() {
    }

    /**
     * Stores the queue only; no setUpdate call is made here, and the no-argument form leaves queue
     * null.
     */
    public DisableQueueRequest(AsteriskQueueConfiguration queue) {
        this.queue = queue;
    }

    public AsteriskQueueConfiguration getQueue() {
        return queue;
    }

    public void setQueue(AsteriskQueueConfiguration queue) {
        this.queue = queue;
    }
}
