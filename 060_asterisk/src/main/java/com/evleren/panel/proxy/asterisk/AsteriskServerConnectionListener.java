package com.evleren.panel.proxy.asterisk;

import org.asteriskjava.manager.event.ManagerEvent;

/**
 * Each callback receives the handler the event came from, so one listener can serve several
 * connections.
 */
public interface AsteriskServerConnectionListener {
    // Sends notice when an event happens at the asterisk server
    public void disconnected(AsteriskServerConnectionHandler asteriskServerConnectionHandler);
    public void connected(AsteriskServerConnectionHandler asteriskServerConnectionHandler);
    public void onManagerEvent(AsteriskServerConnectionHandler asteriskServerConnectionHandler, ManagerEvent event);
}
