/*
 * Adapts a static, process-wide JMS connection to the JMSSessionService interface, so every
 * instance forwards to the same shared state. Opening sessions, reporting connection status and
 * registering connection listeners all pass straight through to StaticJMSConnectionServiceImpl.
 * Callers such as the communication manager use it to get sessions and to hear about connects and
 * disconnects.
 */
package com.evleren.panel.lib.communication.jms;

import com.evleren.panel.framework.manager.jms.StaticJMSConnectionServiceImpl;
import com.evleren.panel.lib.communication.api.ConnectionListener;
import com.evleren.panel.lib.communication.api.HasConnectionStatus;

import javax.jms.JMSException;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session service for JMS that delegates session creation, connection notification and state tracking to
 * {@link StaticJMSConnectionServiceImpl}.
 */
public class JMSConnectionServiceImpl implements JMSSessionService, HasConnectionStatus {
    private static final Logger logger = LoggerFactory.getLogger(JMSCommunicationManager.class);

    /**
     * Starts the shared connection only when it is not already up, so a later call does nothing
     * once connected. A JMSException is logged and swallowed rather than thrown, so callers must
     * check isConnected to learn whether startup worked.
     */
    public void startup() {
        if (!StaticJMSConnectionServiceImpl.isConnected()) {
            try {
                StaticJMSConnectionServiceImpl.startup();
            } catch (JMSException e) {
                logger.error("Exception attempting to start JMS connection: ", e);
            }
        }
    }

    @Override
    public Session openSession() throws JMSException {
        return StaticJMSConnectionServiceImpl.openSession();
    }

    @Override
    public synchronized void addConnectionListener(ConnectionListener listener) {
        StaticJMSConnectionServiceImpl.addConnectionListener(listener);

    }

    @Override
    public synchronized void removeConnectionListener(ConnectionListener listener) {
        StaticJMSConnectionServiceImpl.removeConnectionListener(listener);
    }

    @Override
    public boolean isConnected() {
        return StaticJMSConnectionServiceImpl.isConnected();
    }
}
