package com.evleren.panel.lib.communication.jms;

import com.evleren.panel.lib.communication.api.ConnectionListener;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.jms.event.JMSEventProducer;
import com.evleren.panel.lib.communication.jms.event.JMSEventSubscriber;
import com.evleren.panel.lib.communication.jms.mtl.JMSModelConsumer;
import com.evleren.panel.lib.communication.jms.mtl.JMSModelPublisher;
import com.evleren.panel.lib.communication.jms.request.JMSRequestClient;
import com.evleren.panel.lib.communication.jms.request.JMSRequestServer;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.ModelServer;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.util.concurrent.Future;

import javax.jms.JMSException;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the MTL, EventBus, and Request/ReplyBus APIs on top of a JMS session service.
 */
public class JMSCommunicationManager implements EventSubscriber, EventPublisher, ModelClient, ModelServer,
    RequestClient, RequestServer, ConnectionListener {
    private static final Logger logger = LoggerFactory.getLogger(JMSCommunicationManager.class);

    // Event objects
    private JMSEventSubscriber eventSubscriber;
    private Session eventSubscriberSession;

    private JMSEventProducer eventPublisher;
    private Session eventPublisherSession;

    // MTL client/server objects
    private JMSModelConsumer modelClient;
    private JMSModelPublisher modelServer;

    // Request/Reply objects
    private JMSRequestClient requestClient;
    private Session requestClientSession;
    private JMSRequestServer requestServer;
    private Session requestServerSession;

    private JMSSessionService sessionService;
    private TaskExecutorService executor;

    public void setJMSSessionService(JMSSessionService sessionService) {
        this.sessionService = sessionService;
    }

    public void setExecutor(TaskExecutorService executor) {
        this.executor = executor;
    }

    public void startup() throws JMSException {
        logger.info("Starting up");

        // Create event objects and component HasConnectionStatus references
        eventSubscriber = new JMSEventSubscriber();
        eventSubscriber.setConnectionStatus(sessionService);
        eventPublisher = new JMSEventProducer();
        eventPublisher.setConnectionStatus(sessionService);

        // Create MTL objects
        modelClient = new JMSModelConsumer(sessionService);
        modelServer = new JMSModelPublisher(sessionService);

        // Create Request/Reply objects and component HasConnectionStatus references
        requestClient = new JMSRequestClient();
        requestClient.setConnectionStatus(sessionService);
        requestServer = new JMSRequestServer();
        requestServer.setConnectionStatus(sessionService);
        requestServer.setExecutor(executor);

        // Intialize component objects if we're already connected
        if (sessionService.isConnected()) {
            initialize();
        }

        // Add a connection listener so we can handle components appropriately
        sessionService.addConnectionListener(this);
        logger.debug("Added connection listener");
    }

    public void initialize() throws JMSException {
        logger.debug("Initializing");

        // Initialize each component; modelClient and modelServer are not initialized here
        eventSubscriber.startup(eventSubscriberSession = sessionService.openSession());
        eventPublisher.startup(eventPublisherSession = sessionService.openSession());
        requestClient.startup(requestClientSession = sessionService.openSession());
        requestServer.startup(requestServerSession = sessionService.openSession());
    }

    public void uninitialize() throws JMSException {
        // Call uninitialize on each componant; modelClient and modelServer are not uninitialized here
        eventSubscriber.shutdown();
        eventPublisher.shutdown();
        requestClient.shutdown();
        requestServer.shutdown();

        // If we're still connected, we need to close our JMS sessions
        if (sessionService.isConnected()) {
            eventSubscriberSession.close();
            eventPublisherSession.close();
            // modelClient has no session
            // modelServer has no session
            requestClientSession.close();
            requestServerSession.close();
        }
    }

    public void shutdown() throws JMSException {
        logger.info("Shutting down");
        sessionService.removeConnectionListener(this);

        // Uninitialize
        if (sessionService.isConnected()) {
            uninitialize();
        }

        // No session was opened if the manager never connected
        if (requestServerSession != null) {
            requestServerSession.close();
        }
    }

    /**
     * Adds the specified listener to the EventBus under the specified channel ID.
     * 
     * @param eventId The Channel ID on which the listener will listen.
     * @param listener The listener
     */
    public void addEventListener(String eventId, EventListener listener) {
        eventSubscriber.addEventListener(eventId, listener);
    }

    /**
     * Removes the previously registered listener from the specified channel ID.
     * 
     * @param eventId The Channel ID the listener was registered on.
     * @param listener The listener
     */
    public void removeEventListener(String eventId, EventListener listener) {
        eventSubscriber.removeEventListener(eventId, listener);
    }

    /**
     * {@inheritDoc}
     */
    public void send(Event event) {
        eventPublisher.send(event);
    }

    /**
     * Adds the specified {@code modelListener} to the MTL client.
     */
    public final void addModelListener(String key, ModelListener listener) {
        modelClient.addModelListener(key, listener);
    }

    /**
     * Removes the specified {@code modelListener} from the MTL client.
     */
    public final void removeModelListener(String key, ModelListener modelListener) {
        modelClient.removeModelListener(key, modelListener);
    }

    /**
     * Registers the specified {@code model} as available on the MTL under the specified {@code key} parameter.
     */
    public final void publishModel(String key, Model model) {
        modelServer.publishModel(key, model);
    }

    /**
     * Unregisters the specified {@code model} from the MTL, so other MTL clients will no longer discover it.
     */
    public final void unpublishModel(String key, Model model) {
        modelServer.unpublishModel(key, model);
    }

    /**
     * {@inheritDoc}
     */
    public Future<Reply> send(String requestType, Request request, Callback callback) {
        return requestClient.send(requestType, request, callback);
    }

    /**
     * {@inheritDoc}
     */
    public void send(String requestType, Action action) {
        requestClient.send(requestType, action);
    }

    /**
     * {@inheritDoc}
     */
    public void registerRequestListener(String requestId, RequestListener listener) {
        requestServer.registerRequestListener(requestId, listener);
    }

    /**
     * {@inheritDoc}
     */
    public void unregisterRequestListener(String requestId) {
        requestServer.unregisterRequestListener(requestId);
    }

    /**
     * {@inheritDoc}
     */
    public void respond(Request request, Reply reply) {
        requestServer.respond(request, reply);
    }

    public void onConnected() {
        try {
            initialize();
        } catch (JMSException e) {
            logger.error("Exception reinitializing after connection: ", e);
        }
    }

    public void onDisconnected() {
        try {
            uninitialize();
        } catch (JMSException e) {
            logger.error("Exception uninitializing after disconnection: ", e);
        }
    }
}
