/*
 * Wraps one queue configuration for editing, readable only through getQueue.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskQueueConfigurationEditRequest extends Request {

    private static final long serialVersionUID = 1L;

    private AsteriskQueueConfiguration queue;

    public AsteriskQueueConfigurationEditRequest() {
    }

    /**
     * Calls setUpdate(true) after storing the queue; the no-argument constructor skips this call,
     * so such instances keep whatever default Request has.
     */
    public AsteriskQueueConfigurationEditRequest(AsteriskQueueConfiguration queue) {
        this.queue = queue;
        setUpdate(true);
    }

    public AsteriskQueueConfiguration getQueue() {
        return queue;
    }

}
