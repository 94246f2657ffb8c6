/*
 * Delivers JMS topic messages to in-process listeners, keeping one shared EventConsumer per event
 * ID in a concurrent map. An EventConsumer is both the listener set and the JMS MessageListener
 * for its topic. It removes itself from the map when its last listener goes. Consumers added while
 * there is no session stay registered and get their JMS consumer on the next startup. Shutdown
 * keeps the map, so a reconnect restores every subscription.
 */
package com.evleren.panel.lib.communication.jms.event;

import com.evleren.panel.lib.communication.api.HasConnectionStatus;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventSubscriber;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a subscription-based event notification mechanism on top of JMS topics.
 */
public class JMSEventSubscriber implements EventSubscriber {
    private static Logger logger = LoggerFactory.getLogger(JMSEventSubscriber.class);

    private HasConnectionStatus connectionStatus;
    /**
     * Maps an event ID to its consumer. An entry exists only while that consumer has at least one
     * listener, apart from the moment of creation.
     */
    private final ConcurrentMap<String, EventConsumer> consumers = new ConcurrentHashMap<String, EventConsumer>();
    private Session session;

    public void setConnectionStatus(HasConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void startup(Session session) throws JMSException {
        this.session = session;
        // Also creates JMS consumers for IDs subscribed while disconnected, since their
        // constructor skipped initialize when the session was null.
        for (EventConsumer consumer : consumers.values()) {
            consumer.initialize();
        }
    }

    public void shutdown() throws JMSException {
        logger.debug("Shutting down,");

        // The session is cleared before the consumers are shut down, so onMessage calls arriving
        // meanwhile see null and ignore the message.
        this.session = null;
        for (EventConsumer consumer : consumers.values()) {
            consumer.shutdown();
        }
        // We don't need to remove event consumers when we're shutting down
    }

    public void addEventListener(String eventId, EventListener listener) {
        logger.debug("Adding event listener channelId:{} listener:{}", eventId, listener);

        // Retries because a concurrent removeListener can empty the consumer and drop it from the
        // map between the get and the add. A freshly built EventConsumer may also lose the
        // putIfAbsent race to another thread. In either case the next pass picks up whichever
        // consumer the map now holds.
        while (true) {
            EventConsumer consumer = consumers.get(eventId);
            if (consumer == null) {
                try {
                    // The constructor registers itself in the map unless another consumer got there first
                    new EventConsumer(eventId);
                } catch (JMSException e) {
                    throw new RuntimeException(e);
                }
                continue;
            }

            consumer.addListener(listener);
            // If the consumer is still mapped after the add, it is live and the listener counts.
            // Otherwise it was removed meanwhile, so the loop adds to a replacement.
            if (consumers.get(eventId) == consumer) {
                return;
            }
        }
    }

    public void removeEventListener(String eventId, EventListener listener) {
        logger.debug("Removing event listener channelId:{} listener:{}", eventId, listener);

        EventConsumer consumer = consumers.get(eventId);
        // Removing from an event ID with no consumer is an error. Removing an unknown listener
        // from an existing consumer changes nothing.
        if (consumer == null) {
            throw new IllegalArgumentException("No listeners registered for channelId: " + eventId);
        }
        consumer.removeListener(listener);
    }

    /**
     * A single event consumer that is shared by all listeners of a certain channelId, paired with a convenient
     * {@link EventListener} Set instance that will automatically remove and shutdown the EventConsumer and should no
     * longer be referenced after its automatic removal.
     */
    private class EventConsumer extends CopyOnWriteArraySet<EventListener> implements MessageListener {
        private static final long serialVersionUID = 6928088218443049110L;

        private final String channelId;
        private MessageConsumer consumer;

        public EventConsumer(String channelId) throws JMSException {
            this.channelId = channelId;
            // Only the instance that wins putIfAbsent registers or initializes. A losing instance
            // is left unreferenced and is never used.
            if (consumers.putIfAbsent(channelId, this) == null) {
                logger.debug("Starting up for {}", channelId);
                // If we don't already have a session, that means we're disconnected and will get started on startup
                if (session != null) {
                    initialize();
                }
            }
        }

        public void initialize() throws JMSException {
            // JMS sessions are not thread-safe, so topic and consumer creation lock the shared
            // session. That is the same lock onMessage holds while delivering.
            synchronized (session) {
                Topic topic = session.createTopic("xom.xmlnamespace.panel.event.topic-" + channelId);
                consumer = session.createConsumer(topic);
            }
            consumer.setMessageListener(this);
        }

        public void addListener(EventListener listener) {
            logger.debug("Adding listener to {}: {}", channelId, listener);
            add(listener);
        }

        public void removeListener(EventListener listener) {
            logger.debug("Removing listener from {}: {}", channelId, listener);
            remove(listener);
            // If we no longer have any listeners, we should remove and shutdown
            if (consumers.remove(channelId, Collections.emptySet())) {
                try {
                    shutdown();
                } catch (JMSException e) {
                    logger.error("Exception shutting down because last listener was removed: ", e);
                }
            }
        }

        public void shutdown() throws JMSException {
            logger.debug("Shutting down for {}", channelId);
            // The JMS consumer is closed only while connected. After a disconnect it is left as
            // is.
            if (connectionStatus != null && connectionStatus.isConnected()) {
                consumer.close();
            }
        }

        public void onMessage(Message msg) {
            logger.debug("Message received on {}: {}", channelId, msg);
            // Copied to a local so that a concurrent shutdown nulling the field cannot change
            // which session is checked and locked.
            Session currentSession = session;
            if (currentSession == null) {
                logger.debug("Ignoring message received while shut down: {}", msg);
                return;
            }
            synchronized (currentSession) {
                if (!(msg instanceof ObjectMessage)) {
                    logger.error("Unexpected message type: {}", msg);
                    return;
                }

                try {
                    Object obj = ((ObjectMessage) msg).getObject();
                    // This exception is not caught here, because only JMSException is handled, so
                    // it leaves onMessage.
                    if (!(obj instanceof Event)) {
                        throw new IllegalArgumentException("Message didn't contain an event: " + obj);
                    }
                    // Iterating is safe while listeners are removed, since the set is copy-on-write
                    Event event = (Event) obj;
                    for (EventListener listener : this) {
                        // Each listener is isolated, so one that throws does not stop the rest
                        // from getting the event.
                        try {
                            listener.handleEvent(event);
                        } catch (Exception e) {
                            logger.error("Exception firing event to listener: {}", listener, e);
                        }
                    }
                } catch (JMSException e) {
                    logger.error("Exception handling mesage: {}", msg, e);
                }
            }
            logger.debug("Done handling message: {}", msg);
        }
    }
}
