/*
 * Carries a batch of queue alert configurations with one Type tag, ADD, DELETE or UPDATE, that
 * covers the whole batch rather than each alert.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskQueueAlertConfigurationRequest extends Request {

    private static final long serialVersionUID = 1L;

    public static enum Type {
        ADD, DELETE, UPDATE
    }

    private final Type type;
    private final AsteriskQueueAlertConfiguration[] queueAlert;

    /**
     * The varargs array is kept as passed: calling with no alerts gives an empty array, an
     * explicit null gives null, and an array the caller passes in is shared, not copied.
     */
    public AsteriskQueueAlertConfigurationRequest(Type type, AsteriskQueueAlertConfiguration... queueAlert) {
        this.queueAlert = queueAlert;
        this.type = type;
    }

    public AsteriskQueueAlertConfiguration[] getQueueAlerts() {
        return queueAlert;
    }

    public Type getType() {
        return type;
    }

}
