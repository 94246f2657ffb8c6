/*
 * Builds and owns six broker clients, a manager and a connection each for model transport,
 * requests and events, all sharing one cached thread pool and reporting to this object as their
 * connection listener. start() opens them in a fixed order and marks the manager connected, and
 * stop() cancels any pending reconnect and closes them. When a client reports a lost connection
 * while connected, everything is stopped and a timer retries the full start every five seconds
 * until one attempt succeeds. Registered listeners are told of each change between connected and
 * disconnected.
 */
package com.evleren.panel.lib.communication.util;

import com.evleren.panel.lib.communication.event.manager.EventManager;
import com.evleren.panel.lib.communication.event.manager.EventManagerConnection;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.mtl.manager.ModelTransportManager;
import com.evleren.panel.lib.communication.mtl.manager.ModelTransportManagerConnection;
import com.evleren.panel.lib.communication.request.manager.RequestTopicManager;
import com.evleren.panel.lib.communication.request.manager.RequestTopicManagerConnection;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunicationManager implements IJMSConnectionListener {

    /**
     * Utilities.buildMessage sends plain Java object messages only for VM without forced byte
     * messages, and Kryo bytes otherwise.
     */
    public static enum TransportType {
        VM, TCP
    }

    private static final Logger logger = LoggerFactory
        .getLogger(CommunicationManager.class);

    private ModelTransportManager modelTransportManager;

    private ModelTransportManagerConnection modelTransportConnection;

    private RequestTopicManager requestManager;

    private RequestTopicManagerConnection requestConnection;

    private EventManager eventManager;

    private EventManagerConnection eventConnection;

    private ExecutorService executorService;

    /**
     * Prefix for each client id: with base "panel" the clients become panel.mtl.manager,
     * panel.mtl.connection, panel.request.manager and so on.
     */
    private String baseConnectionId;

    /**
     * Copy-on-write, so listeners can be added or removed while setConnected or setDisconnected
     * iterate the set; adding one listener twice keeps a single entry.
     */
    private Set<IJMSConnectionListener> connectionListeners;

    private ReconnectTimer reconnectTimer;

    /**
     * connectionLost acts only while this is true, so losses reported while already disconnected
     * are ignored.
     */
    private boolean connected = false;

    private boolean forceSerialization = false;

    public CommunicationManager(TransportType transportType, String jmsHost,
        int jmsPort, String baseConnectionId, IJMSConnection.Type connectionType,
        String eventFilter) {
        logger
            .debug(
                "Creating new CommunicationManager: [baseConnectionId={}]",
                baseConnectionId);

        this.baseConnectionId = baseConnectionId;

        connectionListeners = new CopyOnWriteArraySet<IJMSConnectionListener>();

        executorService = Executors.newCachedThreadPool();

        modelTransportManager =
            new ModelTransportManager(transportType, jmsHost, jmsPort,
                baseConnectionId + ".mtl.manager", executorService);
        // Each client registers this object right after it is built, so a loss on any of the six
        // reaches connectionLost.
        modelTransportManager.setConnectionListener(this);
        modelTransportConnection =
            new ModelTransportManagerConnection(transportType, jmsHost,
                jmsPort, "", "", baseConnectionId + ".mtl.connection",
                connectionType, executorService);
        modelTransportConnection.setConnectionListener(this);

        // The two request clients share one topic and the two event clients another; only the
        // event connection takes eventFilter.
        requestManager =
            new RequestTopicManager(transportType, jmsHost, jmsPort,
                "com.evleren.panel.request", baseConnectionId
                    + ".request.manager", connectionType, "", "",
                executorService);
        requestManager.setConnectionListener(this);
        requestConnection =
            new RequestTopicManagerConnection(transportType, jmsHost, jmsPort,
                "com.evleren.panel.request", baseConnectionId
                    + ".request.connection", connectionType, "", "",
                executorService);
        requestConnection.setConnectionListener(this);

        eventManager =
            new EventManager(transportType, jmsHost, jmsPort,
                "xom.xmlnamespace.panel.event.topic", baseConnectionId
                    + ".event.manager", connectionType, "", "",
                executorService);
        eventManager.setConnectionListener(this);
        eventConnection =
            new EventManagerConnection(transportType, jmsHost, jmsPort,
                "xom.xmlnamespace.panel.event.topic", baseConnectionId
                    + ".event.connection", connectionType, "", "", eventFilter,
                executorService);
        eventConnection.setConnectionListener(this);
    }

    public boolean isForceSerialization() {
        return forceSerialization;
    }

    /**
     * Pushes the same value to all six clients so they agree on it.
     */
    public void setForceSerialization(boolean forceSerialization) {
        this.forceSerialization = forceSerialization;
        modelTransportManager.setForceSerialization(forceSerialization);
        modelTransportConnection.setForceSerialization(forceSerialization);
        requestManager.setForceSerialization(forceSerialization);
        requestConnection.setForceSerialization(forceSerialization);
        eventManager.setForceSerialization(forceSerialization);
        eventConnection.setForceSerialization(forceSerialization);
    }

    /**
     * Locks the same monitor as stop, connectionLost and the reconnect task, so a start never
     * interleaves with a stop or a retry.
     */
    public synchronized void start() throws Exception {
        logger.debug("CommunicationManager[{}]: Starting", baseConnectionId);
        startConnections();
    }

    public synchronized void stop() {
        logger.debug("CommunicationManager[{}]: Stopping", baseConnectionId);
        // Cancelling first means the timer cannot reopen connections after this stop.
        if (reconnectTimer != null) {
            reconnectTimer.stop();
            reconnectTimer = null;
        }

        stopConnections();
    }

    /**
     * If any step throws, the clients already opened stay open and setConnected is never reached.
     */
    private void startConnections() throws Exception {
        modelTransportManager.start();
        modelTransportConnection.start();

        requestManager.connect();
        requestConnection.connect();
        eventManager.connect();
        eventConnection.connect();
        setConnected();
    }

    private void stopConnections() {
        // Listeners hear of a disconnection only on a real change from connected, so a stop after
        // a failed start notifies nobody.
        if (connected) {
            setDisconnected();
        }
        modelTransportManager.stop();
        modelTransportConnection.stop();

        requestManager.disconnect();
        requestConnection.disconnect();
        eventManager.disconnect();
        eventConnection.disconnect();
    }

    public ModelTransportManager getModelTransportManager() {
        return modelTransportManager;
    }

    public ModelTransportManagerConnection getModelTransportConnection() {
        return modelTransportConnection;
    }

    public RequestTopicManager getRequestManager() {
        return requestManager;
    }

    public RequestTopicManagerConnection getRequestConnection() {
        return requestConnection;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public EventManagerConnection getEventConnection() {
        return eventConnection;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addConnectionListener(IJMSConnectionListener connectionListener) {
        connectionListeners.add(connectionListener);
    }

    public void removeConnectionListener(
        IJMSConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    /**
     * Listeners run under this object's lock; an exception from one is logged and the rest are
     * still notified.
     */
    private synchronized void setConnected() {
        logger.debug("Communication manager connected");
        connected = true;

        for (IJMSConnectionListener connectionListener : connectionListeners) {
            try {
                connectionListener.connectionEstablished();
            } catch (Exception e) {
                logger
                    .error(
                        "Uncaught exception while firing connection listener connect method",
                        e);
            }
        }
    }

    private synchronized void setDisconnected() {
        logger.debug("Communication manager disconnected");
        connected = false;

        for (IJMSConnectionListener connectionListener : connectionListeners) {
            try {
                connectionListener.connectionLost();
            } catch (Exception e) {
                logger
                    .error(
                        "Uncaught exception while firing connection listener disconnect method",
                        e);
            }
        }
    }

    /**
     * Example: the event connection drops while connected, so stop() closes all six clients and
     * notifies listeners once, then a new timer starts retrying at once.
     */
    @Override
    public synchronized void connectionLost() {
        logger.warn("Connection lost");
        if (connected) {
            stop();

            reconnectTimer = new ReconnectTimer();
            reconnectTimer.start();
        }
    }

    @Override
    public synchronized void connectionEstablished() {
        // do nothing for this case
    }

    /**
     * run is cleared by stop(), so a task already waiting for the lock does nothing after
     * cancellation.
     */
    private class ReconnectTimer extends Timer {
        private boolean run = true;

        public ReconnectTimer() {
            super("CommunicationManagerReconnectTimer");
        }

        public void start() {
            // The first attempt runs at once (delay 0), then every 5000 ms until success or
            // stop().
            schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (CommunicationManager.this) {
                    if (run) {
                        try {
                            logger.warn("Attempting reconnect");
                            // Here stop() resolves to ReconnectTimer.stop, so on success the timer
                            // cancels itself and clears reconnectTimer while the connections stay
                            // open.
                            startConnections();
                            stop();
                            logger.warn("Reconnect successful");
                        } catch (Exception e) {
                            // Closes whatever part of the start succeeded; connected is still
                            // false, so listeners are not notified.
                            stopConnections();
                            logger.error(
                                "Failed to reconnect communication manager", e);
                        }
                    }
                    }
                }
            }, 0, 5000);
        }

        public void stop() {
            run = false;
            cancel();
            // Clears the field only if it still points to this timer, so a newer timer from a
            // later connectionLost is kept.
            if (reconnectTimer == this) {
                reconnectTimer = null;
            }
        }
    }
}
