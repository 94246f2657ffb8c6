/*
 * Carries a set of queue configurations to delete in one request; the set is stored by reference,
 * so later changes by the caller show through getQueues.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Set;

public class AsteriskQueueConfigurationDeleteRequest extends Request {

    private static final long serialVersionUID = 1L;

    private Set<AsteriskQueueConfiguration> queues;

    /**
     * The no-argument form leaves queues null.
     */
    public AsteriskQueueConfigurationDeleteRequest() {
    }

    public AsteriskQueueConfigurationDeleteRequest(Set<AsteriskQueueConfiguration> queues) {
        this.queues = queues;
    }

    public Set<AsteriskQueueConfiguration> getQueues() {
        return queues;
    }

}
