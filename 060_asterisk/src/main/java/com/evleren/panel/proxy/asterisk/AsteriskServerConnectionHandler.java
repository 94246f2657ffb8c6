/*
 * Keeps one Asterisk Manager Interface connection open for a configured server and passes its
 * events on to registered listeners. The constructor builds the connection from the server
 * record's host, port, user name and password, applies optional timeout overrides from system
 * properties and subscribes the handler to the connection's events. start() launches a
 * ReconnectTimer that tries to log in on a fixed period until the connection reports CONNECTED,
 * then cancels itself. A DisconnectEvent while the handler is running creates a fresh timer, so
 * reconnection repeats until stop(), which cancels any timer and logs off. The running flag and
 * the reconnectTimer reference are written under the handler's own lock by start(), stop(), the
 * timer and the disconnect branch.
 */
package com.evleren.panel.proxy.asterisk;

import org.asteriskjava.manager.event.AttendedTransferEvent;
import org.asteriskjava.manager.event.BridgeEnterEvent;
import org.asteriskjava.manager.event.BridgeLeaveEvent;
import org.asteriskjava.manager.event.BridgeListCompleteEvent;
import org.asteriskjava.manager.event.BridgeListItemEvent;
import org.asteriskjava.manager.event.ConfbridgeMuteEvent;
import org.asteriskjava.manager.event.ConfbridgeUnmuteEvent;
import org.asteriskjava.manager.event.DialBeginEvent;
import org.asteriskjava.manager.event.DialEndEvent;
import org.asteriskjava.manager.event.EndpointListCompleteEvent;
import org.asteriskjava.manager.event.EndpointListEvent;
import org.asteriskjava.manager.event.MeetMeListCompleteEvent;
import org.asteriskjava.manager.event.MeetMeListEvent;
import org.asteriskjava.manager.event.MusicOnHoldStartEvent;
import org.asteriskjava.manager.event.MusicOnHoldStopEvent;
import org.asteriskjava.manager.event.ParkedCallEntryEvent;
import org.asteriskjava.manager.event.ParkedCallSwapEvent;
import org.asteriskjava.manager.event.PresenceStatusEvent;
import org.asteriskjava.manager.event.QueueCallerJoinEvent;
import org.asteriskjava.manager.event.QueueCallerLeaveEvent;
import java.util.Arrays;
import com.evleren.panel.lib.asterisk.model.AsteriskServerConnection;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Constants;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.asteriskjava.manager.DefaultManagerConnection;
import org.asteriskjava.manager.EventTimeoutException;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.ResponseEvents;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.EventGeneratingAction;
import org.asteriskjava.manager.action.ManagerAction;
import org.asteriskjava.manager.event.ConnectEvent;
import org.asteriskjava.manager.event.DisconnectEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.response.ManagerResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskServerConnectionHandler implements ManagerEventListener {
    private static final String RESPONSE_TIMEOUT_PROPERTY_NAME = "com.evleren.panel.proxy.asterisk.response.timeout";
    private static final String EVENT_TIMEOUT_PROPERTY_NAME = "com.evleren.panel.proxy.asterisk.event.timeout";

    private AsteriskServerConnection asteriskServerConnection;
    private DefaultManagerConnection managerConnection;
    /**
     * A copy-on-write set, so onManagerEvent can iterate it on the connection's event thread while
     * other threads add or remove listeners; adding an equal listener twice keeps one entry.
     */
    private CopyOnWriteArraySet<AsteriskServerConnectionListener> listeners;

    /**
     * Null while no reconnect timer is active; the disconnect branch of onManagerEvent only
     * creates a timer when this is null.
     */
    private ReconnectTimer reconnectTimer;

    /**
     * True between start() and stop(); decides whether a disconnect is logged as an error and
     * whether it triggers reconnection.
     */
    private boolean running = false;

    private static Logger logger = LoggerFactory.getLogger(AsteriskServerConnectionHandler.class);

    /**
     * A cancelled java.util.Timer cannot schedule again, so each reconnect cycle uses a new
     * instance with one repeating task.
     */
    private class ReconnectTimer extends Timer {
        private String lastFailureMessage = "";
        /**
         * Checked at the top of each tick so a tick that was already queued when stop() ran does
         * nothing.
         */
        private boolean run = true;

        public ReconnectTimer() {
            super("AsteriskServerConnectionReconnectTimer");
        }

        public void start() {
            // Delay 0 makes the first login attempt immediate; later attempts follow every
            // Constants.ASTERISK_PROXY_RECONNECT_TIMEOUT milliseconds until the timer is stopped.
            schedule(new TimerTask() {
                public void run() {
                    if (run) {
                        try {
                            // Login is only tried from INITIAL or DISCONNECTED; in any other state
                            // except CONNECTED the tick does nothing and waits for the next one.
                            if (managerConnection.getState() == ManagerConnectionState.INITIAL || managerConnection.getState() == ManagerConnectionState.DISCONNECTED) {
                                logger.debug("Attempting to connect to Asterisk at {}:{}",
                                        new Object[]{managerConnection.getHostname(), managerConnection.getPort()});
                                managerConnection.login();
                                logger.debug("Asterisk connection successful");
                                stopIfConnected();
                            } else if (managerConnection.getState() == ManagerConnectionState.CONNECTED) {
                                stopIfConnected();
                            }
                        } catch (Exception e) {
                            // For example, if the server refuses connections on every tick, the
                            // same message is built each time and the error is logged only on the
                            // first tick.
                            String newFailureMessage = "Failed to connect to AMI: " + e.getMessage();
                            // Only log a failure when it differs from the previous one
                            if (!lastFailureMessage.equals(newFailureMessage)) {
                                logger.error("Failed to connect to AMI: ", e);
                                lastFailureMessage = newFailureMessage;
                            }
                        }
                    }
                }
            }, 0, Constants.ASTERISK_PROXY_RECONNECT_TIMEOUT);
        }

        private void stopIfConnected() {
            // Locks the handler so stopping here cannot interleave with the handler's start(),
            // stop() or disconnect branch, which also read or replace reconnectTimer.
            synchronized (AsteriskServerConnectionHandler.this) {
                if (managerConnection.getState() == ManagerConnectionState.CONNECTED) {
                    stop();
                }
            }
        }

        /**
         * Besides cancelling, it clears the handler's reference so the next DisconnectEvent builds
         * a new timer instead of finding this cancelled one.
         */
        public void stop() {
            run = false;
            cancel();
            reconnectTimer = null;
        }
    }

    /**
     * Only prepares the connection; nothing is opened until start() runs the reconnect timer.
     */
    public AsteriskServerConnectionHandler(AsteriskServerConnection asteriskServerConnection) {
        this.asteriskServerConnection = asteriskServerConnection;
        listeners = new CopyOnWriteArraySet<AsteriskServerConnectionListener>();
        ManagerConnectionFactory factory = new ManagerConnectionFactory(
                asteriskServerConnection.getHost(),
                asteriskServerConnection.getPort(),
                asteriskServerConnection.getUserName(),
                asteriskServerConnection.getPassword());
        managerConnection = (DefaultManagerConnection) factory.createManagerConnection();
        // Tells the library not to keep the connection alive after an authentication failure,
        // leaving retries to the reconnect timer.
        managerConnection.setKeepAliveAfterAuthenticationFailure(false);

        // Optional override of the default event timeout.
        String eventTimeout = System.getProperty(EVENT_TIMEOUT_PROPERTY_NAME);
        // An absent or non-numeric value keeps the library default; a value such as "5000" sets it
        // to 5000.
        if (eventTimeout != null && Utilities.isNumeric(eventTimeout)) {
            managerConnection.setDefaultEventTimeout(Integer.parseInt(eventTimeout));
        }

        // Optional override of the default response timeout.
        String responseTimeout = System.getProperty(RESPONSE_TIMEOUT_PROPERTY_NAME);
        if (responseTimeout != null && Utilities.isNumeric(responseTimeout)) {
            managerConnection.setDefaultResponseTimeout(Integer.parseInt(responseTimeout));
        }

        // Subscribed before any login so the first ConnectEvent already reaches onManagerEvent.
        managerConnection.addEventListener(this);

        // Events of newer Asterisk versions that the core reads; the library builds them once registered.
        for (Class<? extends ManagerEvent> eventClass : Arrays.<Class<? extends ManagerEvent>>asList(
                AttendedTransferEvent.class,
                BridgeEnterEvent.class,
                BridgeLeaveEvent.class,
                BridgeListCompleteEvent.class,
                BridgeListItemEvent.class,
                ConfbridgeMuteEvent.class,
                ConfbridgeUnmuteEvent.class,
                DialBeginEvent.class,
                DialEndEvent.class,
                EndpointListCompleteEvent.class,
                EndpointListEvent.class,
                MeetMeListCompleteEvent.class,
                MeetMeListEvent.class,
                MusicOnHoldStartEvent.class,
                MusicOnHoldStopEvent.class,
                ParkedCallEntryEvent.class,
                ParkedCallSwapEvent.class,
                PresenceStatusEvent.class,
                QueueCallerJoinEvent.class,
                QueueCallerLeaveEvent.class)) {
            managerConnection.registerUserEventClass(eventClass);
        }
    }

    /**
     * Sets running before starting the timer so events arriving during the first login attempt see
     * the handler as active.
     */
    public synchronized void start() {
        logger.debug("Starting asterisk server connection to host " + asteriskServerConnection.getHost());
        running = true;
        reconnectTimer = new ReconnectTimer();
        reconnectTimer.start();
    }

    /**
     * The timer is cancelled before logging off so no later tick logs back in.
     */
    public synchronized void stop() {
        logger.debug("Stopping asterisk server connection to host " + asteriskServerConnection.getHost());
        running = false;
        if (reconnectTimer != null) {
            reconnectTimer.stop();
            reconnectTimer = null;
        }
        // Logoff is only sent from CONNECTED or RECONNECTING; if it produces a DisconnectEvent,
        // running is already false, so that event logs at debug level and schedules no timer.
        if (managerConnection.getState() == ManagerConnectionState.CONNECTED || managerConnection.getState() == ManagerConnectionState.RECONNECTING) {
            try {
                managerConnection.logoff();
            } catch (Exception e) {
                logger.error("Failed to log off of the asterisk server", e);
            }
        }
        // Cleared whatever state the connection was in, so the record reads disconnected after
        // stop().
        asteriskServerConnection.setConnected(false);
    }

    public AsteriskServerConnection getAsteriskServerConnection() {
        return asteriskServerConnection;
    }

    public void addAsteriskServerConnectionListener(AsteriskServerConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeAsteriskServerConnectionListener(AsteriskServerConnectionListener listener) {
        listeners.remove(listener);
    }

    public ResponseEvents sendEventGeneratingAction(EventGeneratingAction eventGeneratingAction)
            throws EventTimeoutException, IllegalArgumentException, IllegalStateException, IOException {
        // Uses this fixed timeout, not the event timeout set from the system property.
        return managerConnection.sendEventGeneratingAction(eventGeneratingAction, Constants.ASTERISK_PROXY_EVENT_GENERATING_ACTION_TIMEOUT);
    }

    /**
     * Sends on the shared connection with the fixed Constants.ASTERISK_PROXY_ACTION_TIMEOUT; the
     * timeout and connection-state failures reach the caller as the declared exceptions.
     */
    public ManagerResponse sendAction(ManagerAction managerAction)
            throws IllegalArgumentException, IllegalStateException, IOException, TimeoutException {
        return managerConnection.sendAction(managerAction, Constants.ASTERISK_PROXY_ACTION_TIMEOUT);
    }

    public void onManagerEvent(ManagerEvent event) {
        // Connection state events are handled here; all other events go to the listeners.
        if (event instanceof DisconnectEvent) {
            // The record is marked disconnected first, before logoff and before any reconnect is
            // scheduled.
            asteriskServerConnection.setConnected(false);
            if (running) {
                logger.error("Asterisk server connection lost from " + asteriskServerConnection.getHost());
            } else {
                logger.debug("Asterisk server connection disconnected from " + asteriskServerConnection.getHost());
            }
            // Logs off before scheduling reconnection, so the timer's login attempts start from a
            // logged-off connection; a failure here is only logged.
            try {
                managerConnection.logoff();
            } catch (Exception e) {
                logger.error("Failed to log off of the asterisk server", e);
            }
            // The check and creation happen under the handler's lock, so a disconnect racing with
            // stop() or with the timer stopping itself cannot start two timers or revive a stopped
            // handler.
            synchronized (this) {
                if (running) {
                    if (reconnectTimer == null) {
                        reconnectTimer = new ReconnectTimer();
                        reconnectTimer.start();
                    }
                }
            }
        } else if (event instanceof ConnectEvent) {
            logger.debug("Asterisk server connection connected to " + asteriskServerConnection.getHost());
            // Only the connected flag changes here; the reconnect timer stops itself on its next
            // tick once it sees CONNECTED.
            asteriskServerConnection.setConnected(true);
        } else {
            // Each listener receives the event with this handler as its source, so one listener
            // can serve several server connections.
            for (AsteriskServerConnectionListener listener : listeners) {
                listener.onManagerEvent(this, event);
            }
        }
    }
}
