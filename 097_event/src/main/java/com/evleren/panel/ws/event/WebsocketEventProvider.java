/*
 * Bridges system events to websocket clients. Startup registers a websocket servlet at "/ws/event"
 * with the injected HTTP service and subscribes this object to the
 * "com.evleren.panel.event.system" topic. Shutdown undoes both steps in reverse order. Both
 * setters must run before startup, because startup and shutdown use the fields without null
 * checks. Each SystemEvent that arrives in handleEvent goes to the static broadcast in
 * WebsocketEventSession, which sends it to the connected sessions whose filters match.
 */
package com.evleren.panel.ws.event;

import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.core.event.SystemEvent;

import java.util.Hashtable;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketEventProvider implements EventSubscriber.EventListener {

    private static final Logger logger = LoggerFactory.getLogger(WebsocketEventProvider.class);

    private HttpService httpService;

    private EventSubscriber eventSubscriber;

    /**
     * Registers the websocket event servlet and subscribes to system events.
     */
    public void startup(final ComponentContext componentContext) {
        logger.info("Starting websocket event provider");
        // A registration failure is logged rather than rethrown, so startup still goes on to
        // subscribe below.
        try {
            httpService.registerServlet("/ws/event", new WebsocketEventServlet(), new Hashtable<String, String>(), null);
        } catch (Exception exception) {
            logger.error("There was a problem registering the websocket event servlet: ", exception);
        }
        eventSubscriber.addEventListener("com.evleren.panel.event.system", this);
    }

    /**
     * Unsubscribes from system events and unregisters the websocket event servlet.
     */
    public void shutdown(final ComponentContext componentContext) {
        logger.info("Stopping websocket event provider");
        // Unsubscribing first stops new broadcasts from arriving while the endpoint is being
        // removed.
        eventSubscriber.removeEventListener("com.evleren.panel.event.system", this);
        try {
            httpService.unregister("/ws/event");
        } catch (Exception exception) {
            logger.error("There was a problem unregistering the websocket event servlet: ", exception);
        }
    }

    public void setHttpService(final HttpService httpService) {
        this.httpService = httpService;
    }

    public void setEventSubscriber(final EventSubscriber eventSubscriber) {
        this.eventSubscriber = eventSubscriber;
    }

    @Override
    public void handleEvent(final Event event) {
        // Broadcasting needs SystemEvent's property map, so any other event is dropped. The new
        // exception only gives the log entry a stack trace.
        if (!(event instanceof SystemEvent)) {
            logger.error("Received event that is not a SystemEvent event:" + event, new IllegalArgumentException());
            return;
        }
        // The broadcast is static, so it reaches every session in the shared set and not only
        // sessions tied to this provider instance.
        WebsocketEventSession.broadcastWebsocketEvent((SystemEvent) event);
    }
}
