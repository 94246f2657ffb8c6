/*
 * Publishes Event objects as JMS object messages, with one topic per event ID, through a single
 * producer built on a session handed in by startup. Between shutdown and the next startup the
 * session is null, so send logs and drops events instead of failing. A null connection status is
 * treated as connected.
 */
package com.evleren.panel.lib.communication.jms.event;

import com.evleren.panel.lib.communication.api.HasConnectionStatus;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventPublisher;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSEventProducer implements EventPublisher {
    private static Logger logger = LoggerFactory.getLogger(JMSEventProducer.class);

    private HasConnectionStatus connectionStatus;
    private Session session;
    private MessageProducer producer;

    public void setConnectionStatus(HasConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void startup(Session session) throws JMSException {
        this.session = session;
        // A null destination gives a producer with no fixed destination, so each send call names
        // the topic it uses.
        producer = session.createProducer(null);
    }

    public void shutdown() throws JMSException {
        // Clearing the session first makes any later send drop its event. The producer is closed
        // only while the connection is still up.
        session = null;
        if (connectionStatus != null && connectionStatus.isConnected()) {
            producer.close();
        }
    }

    public synchronized void send(Event event) {
        logger.debug("Sending event:{}", event);
        // Events are dropped with a warning rather than queued, so anything sent before startup or
        // while disconnected is lost.
        if (session == null || connectionStatus != null && !connectionStatus.isConnected()) {
            logger.warn("Event fired while not active: {}", event);
            return;
        }

        try {
            // One topic per event ID
            Topic topic = session.createTopic("xom.xmlnamespace.panel.event.topic-" + event.getEventId());
            ObjectMessage msg = session.createObjectMessage(event);

            msg.setBooleanProperty("cxpanel.mo_shortcut", true);
            msg.setBooleanProperty("cxpanel.mo_cache", true);
            msg.setStringProperty("eventId", event.getEventId());

            producer.send(topic, msg);
        } catch (JMSException e) {
            // Send failures reach the caller unchecked, because EventPublisher.send declares no
            // JMSException.
            throw new RuntimeException(e);
        }
    }
}
