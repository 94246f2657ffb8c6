/*
 * Adapts a JMS session service to the UI communication module. Requests and actions go through a
 * JMS request client, event listeners through a JMS event subscriber, and model listeners go
 * straight to the injected model client. Both setters must run before startup, which reads the
 * session service. Startup sets up sessions if already connected, then listens for connection
 * changes so that later connects and disconnects open or close sessions. Shutdown stops listening
 * first, then tears down if still connected.
 */
package com.evleren.panel.lib.vaadin.jms;

import com.evleren.panel.lib.communication.api.ConnectionListener;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.jms.JMSSessionService;
import com.evleren.panel.lib.communication.jms.event.JMSEventSubscriber;
import com.evleren.panel.lib.communication.jms.request.JMSRequestClient;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.concurrent.Future;

import javax.jms.JMSException;
import javax.jms.Session;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSCommunicationModule implements CommunicationModule,
        ConnectionListener {
    private static final Logger logger = LoggerFactory.getLogger(JMSCommunicationModule.class);

    private ModelClient modelClient;

    private JMSSessionService sessionService;
    private JMSRequestClient requestClient;
    private Session requestClientSession;
    private JMSEventSubscriber eventSubscriber;
    private Session eventSubscriberSession;

    public void setModelClient(ModelClient modelClient) {
        this.modelClient = modelClient;
    }

    public void setJmsSessionService(JMSSessionService sessionService) {
        this.sessionService = sessionService;
    }

    @SuppressWarnings("unused")
    public void startup(ComponentContext context) {
        // The client and subscriber are built once per startup and kept across reconnects; only
        // their sessions are replaced.
        requestClient = new JMSRequestClient();
        eventSubscriber = new JMSEventSubscriber();
        
        if (sessionService.isConnected()) {
            try {
                initialize();
            } catch (JMSException e) {
                logger.error("Exception initializing: ", e);
            }
        }
        
        // Registration follows the direct initialize call, which covers a connection that already
        // exists at startup.
        sessionService.addConnectionListener(this);
    }

    @SuppressWarnings("unused")
    public void shutdown(ComponentContext context) {
        // Removing the listener first means onDisconnected no longer reaches this module during
        // the teardown below.
        sessionService.removeConnectionListener(this);
        
        if (sessionService.isConnected()) {
            try {
                uninitialize();
            } catch (JMSException e) {
                // Unlike startup and the connection callbacks, which only log, a teardown failure
                // here is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }
    
    public void initialize() throws JMSException {
        // Each component gets its own session, and the subscriber starts first. Each session field
        // is assigned before its startup call, so uninitialize can still close that session if the
        // startup throws.
        eventSubscriber.startup(eventSubscriberSession = sessionService.openSession());
        requestClient.startup(requestClientSession = sessionService.openSession());
    }
    
    /**
     * The session fields are set only in initialize, so either may still be null here.
     */
    public void uninitialize() throws JMSException {
        // Through the nested finally blocks, both components are shut down and both sessions
        // closed even if an earlier step throws. An exception from a later step replaces an
        // earlier one.
        try {
            try {
                eventSubscriber.shutdown();
            } finally {
                if (eventSubscriberSession != null) {
                    eventSubscriberSession.close();
                }
            }
        } finally {
            try {
                requestClient.shutdown();
            } finally {
                if (requestClientSession != null) {
                    requestClientSession.close();
                }
            }
        }
    }

    @Override
    public void addEventListener(String eventId, EventSubscriber.EventListener listener) {
        eventSubscriber.addEventListener(eventId, listener);
    }

    @Override
    public void removeEventListener(String eventId, EventSubscriber.EventListener listener) {
        eventSubscriber.removeEventListener(eventId, listener);
    }
    
    @Override
    public String getFactoryName() {

        return "com.evleren.panel.ui.module.communication";
    }

    @Override
    public Class<?> getClassReference() {

        // The module is published under the interface type, not this class.
        return CommunicationModule.class;
    }

    @Override
    public void addModelListener(String key, ModelClient.ModelListener listener) {
        modelClient.addModelListener(key, listener);
    }

    @Override
    public void removeModelListener(String key, ModelClient.ModelListener modelListener) {
        modelClient.removeModelListener(key, modelListener);
    }

    @Override
    public Future<Reply> send(String requestChannel, Request request, RequestClient.Callback callback) {
        // The reply future and the callback handling both come from the request client unchanged.
        return requestClient.send(requestChannel, request, callback);
    }

    @Override
    public void send(String actionChannel, Action action) {
        requestClient.send(actionChannel, action);
    }

    @Override
    public void onConnected() {
        try {
            // Each reconnect opens two new sessions and overwrites the stored ones.
            initialize();
        } catch (JMSException e) {
            logger.error("Exception reinitializing after connection: ", e);
        }
    }
    
    @Override
    public void onDisconnected() {
        try {
            // As in onConnected, a failure is logged rather than thrown to the caller.
            uninitialize();
        } catch (JMSException e) {
            logger.error("Exception uninitializing after disconnection: ", e);
        }
    }
}
