package com.evleren.panel.lib.communication.jms;

import com.evleren.panel.lib.communication.api.HasConnectionStatus;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A {@link HasConnectionStatus} which can provide access to JMS {@link Session}s.
 */
public interface JMSSessionService extends HasConnectionStatus {
    /**
     * Returns an open JMS {@link Session}.
     * 
     * @return a newly opened session
     * @throws JMSException if the session can't be opened
     */
    Session openSession() throws JMSException;
}
