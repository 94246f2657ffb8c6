/*
 * Reply listing deleted queue configurations, with an optional exception passed up to Reply, so a
 * set of queues and an error can travel in the same reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.communication.request.Reply;

import java.util.Set;

public class AsteriskQueueConfigurationDeleteReply extends Reply {

    private static final long serialVersionUID = 1L;

    private Set<AsteriskQueueConfiguration> deletedQueues;

    /**
     * Leaves deletedQueues null, so callers of getDeletedQueues must allow for null.
     */
    public AsteriskQueueConfigurationDeleteReply() {
    }

    /**
     * Stores the set by reference, not copied, so later changes by the creator show through
     * getDeletedQueues.
     */
    public AsteriskQueueConfigurationDeleteReply(Set<AsteriskQueueConfiguration> deletedQueues) {
        this.deletedQueues = deletedQueues;
    }

    public AsteriskQueueConfigurationDeleteReply(Set<AsteriskQueueConfiguration> deletedQueues, Exception exception) {
        super(exception);
        this.deletedQueues = deletedQueues;
    }

    public Set<AsteriskQueueConfiguration> getDeletedQueues() {
        return deletedQueues;
    }

}
