/*
 * Websocket endpoint for one connection, letting the client choose which system events it
 * receives. Open sessions are kept in a shared concurrent set. broadcastWebsocketEvent walks that
 * set, tests each session's filter map with matches, and sends the event's properties as JSON.
 * Clients send JSON text messages with a type and an optional correlation id. A "filter" message
 * replaces the session's filters wholesale, and every message gets a success or error reply
 * carrying the same id.
 */
package com.evleren.panel.ws.event;

import com.evleren.panel.lib.core.event.SystemEvent;
import com.evleren.panel.lib.core.ws.WebsocketMessage;
import com.evleren.panel.ws.event.message.CorrelatedWebsocketMessage;
import com.evleren.panel.ws.event.message.ErrorWebsocketMessage;
import com.evleren.panel.ws.event.message.FilterMessage;
import com.evleren.panel.ws.event.message.MessageFilter;
import com.evleren.panel.ws.event.message.SuccessWebsocketMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketEventSession extends WebSocketAdapter {

    private static final Logger logger = LoggerFactory.getLogger(WebsocketEventSession.class);

    /**
     * Backed by a ConcurrentHashMap so broadcasts can iterate while sessions connect and close on
     * other threads.
     */
    private static final Set<WebsocketEventSession> activeSessions = Collections.newSetFromMap(new ConcurrentHashMap<WebsocketEventSession, Boolean>());

    /**
     * Keyed by event property name, each set holding alternative filters for that property. The
     * map starts empty, so a new session matches every event until it sends a filter message. The
     * field is volatile because handle swaps in a whole new map while broadcast threads read it.
     */
    private volatile Map<String, Set<MessageFilter>> eventFilters = new HashMap<String, Set<MessageFilter>>();

    private static final ObjectMapper mapper = new ObjectMapper();
    
    static {
    	// Ignoring unknown fields lets the same text be read first as CorrelatedWebsocketMessage
    	// and later as FilterMessage.
    	mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    	// Sorted keys make the JSON output deterministic.
    	mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    }

    private Map<String, Set<MessageFilter>> getEventFilters() {
        return eventFilters;
    }

    @Override
    public void onWebSocketText(final String message) {
        super.onWebSocketText(message);
        logger.debug("Received websocket message:{}", message);
        // Declared outside the try so the error reply can still carry the id when a later step
        // fails.
        String correlationId = null;
        try {
            CorrelatedWebsocketMessage messageObj = mapper.readValue(message, CorrelatedWebsocketMessage.class);
            correlationId = messageObj.getCorrelationId();
            // An empty id is treated the same as a missing one in the reply.
            correlationId = (correlationId == null || correlationId.isEmpty()) ? null : correlationId;
            if ((messageObj.getType() == null) || (messageObj.getType().isEmpty())) {
                throw new IllegalArgumentException("No message type provided");
            }
            if (messageObj.getType().equals("filter")) {
                // The text is parsed a second time, as the concrete FilterMessage, only once its
                // type is known.
                handle(mapper.readValue(message, FilterMessage.class));
            } else {
                throw new IllegalArgumentException("Message is of unknown type");
            }
            // Sent only if handling returned without throwing.
            sendWebsocketMessage(new SuccessWebsocketMessage(correlationId));
        } catch (Exception exception) {
            logger.error("Failed to handle the incoming message", exception);
            // Any failure, including malformed JSON or an unknown type, becomes an error reply
            // instead of closing the connection.
            sendWebsocketMessage(new ErrorWebsocketMessage(exception.getMessage(), correlationId));
        }
    }

    @Override
    public void onWebSocketConnect(final Session session) {
        logger.debug("Starting event websocket session ip:{} session:{}", session.getRemoteAddress().getHostString(), this.hashCode());
        super.onWebSocketConnect(session);
        // Added after super stores the session, so getRemote works when a broadcast reaches this
        // session.
        activeSessions.add(this);
    }

    @Override
    public void onWebSocketClose(final int statusCode, final String reason) {
        logger.debug("Stopping event websocket session:{} reason:{}", this.hashCode(), reason);
        super.onWebSocketClose(statusCode, reason);
        activeSessions.remove(this);
    }

    private void handle(final FilterMessage message) {
        // A fresh map is built and assigned only at the end. If any filter lacks a property, the
        // exception leaves the session's previous filters in place and produces an error reply.
        // For example, filters type=a, type=b and source=x give {type:[a,b], source:[x]}.
        Map<String, Set<MessageFilter>> filters = new HashMap<String, Set<MessageFilter>>();
        Set<MessageFilter> filterSet;
        for (MessageFilter filter : message.getFilters()) {
            if (filter.getProperty() == null || filter.getProperty().isEmpty()) {
                throw new IllegalArgumentException("Filter property not given");
            }
            filterSet = filters.get(filter.getProperty());
            if (filterSet == null) {
                filterSet = new HashSet<MessageFilter>();
                filters.put(filter.getProperty(), filterSet);
            }
            filterSet.add(filter);
        }
        logger.debug("Updating event filters:{} session:{}", message.getFilters(), this.hashCode());
        eventFilters = filters;
    }

    public static void broadcastWebsocketEvent(final SystemEvent event) {
        logger.debug("Broadcasting websocket event:{}", event);
        for (WebsocketEventSession session : activeSessions) {
            // getEventFilters reads the volatile field once, so each match test sees one complete
            // filter map.
            if (matches(event, session.getEventFilters())) {
                session.sendWebsocketEvent(event);
            }
        }
    }

    /**
     * Properties are combined with AND and filters within a property with OR; an empty map matches
     * everything. For example, with {type:[login,logout]} an event with type=logout passes, while
     * an event without a type property fails.
     */
    public static boolean matches(final SystemEvent event, final Map<String, Set<MessageFilter>> eventFilters) {
        // every filtered property must be present and match at least one of its filters
        String property;
        boolean propertyPassed;
        Object value;
        Object filterValue;
        for (Map.Entry<String, Set<MessageFilter>> propertyEntry : eventFilters.entrySet()) {
            property = propertyEntry.getKey();
            if (!event.hasProperty(property)) {
                // event is missing property, fail right away
                return false;
            }
            propertyPassed = false;
            value = event.getProperty(property);
            for (MessageFilter filter : propertyEntry.getValue()) {
                filterValue = filter.getValue();
                // A null filter value matches only a present property whose value is null. "*"
                // matches any value, including null. Any other value must be equal to the property
                // value.
                if (((filterValue == null) && (value == null)) || ((filterValue != null) && (filterValue.equals("*") || filterValue.equals(value)))) {
                    propertyPassed = true;
                    break;
                }
            }
            if (!propertyPassed) {
                return false;
            }
        }
        return true;
    }

    private void sendWebsocketMessage(final WebsocketMessage message) {
        try {
            logger.debug("Sending websocket message:{} session:{}", message, this.hashCode());
            // A send failure is only logged; the session stays in the active set.
            getRemote().sendString(mapper.writeValueAsString(message));
        } catch (Exception exception) {
            logger.error("Failed to send websocket message", exception);
        }
    }

    private void sendWebsocketEvent(final SystemEvent event) {
        try {
            logger.debug("Sending websocket event:{} session:{}", event.getProperties(), this.hashCode());
            // Only the event's property map is serialized, not the event object itself.
            getRemote().sendString(mapper.writeValueAsString(event.getProperties()));
        } catch (Exception exception) {
            logger.error("Failed to send websocket event", exception);
        }
    }
}
