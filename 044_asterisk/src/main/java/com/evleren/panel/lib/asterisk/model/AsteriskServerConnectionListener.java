/*
 * Callback interface for an AsteriskServerConnection going up or down and for asteriskjava
 * ManagerEvent objects tied to that connection.
 */
package com.evleren.panel.lib.asterisk.model;

import org.asteriskjava.manager.event.ManagerEvent;

public interface AsteriskServerConnectionListener {
	public void disconnected(AsteriskServerConnection asteriskServerConnection);
	public void connected(AsteriskServerConnection asteriskServerConnection);
	public void onManagerEvent(AsteriskServerConnection asteriskServerConnection, ManagerEvent event);
}
