/*
 * Notified as client actions are registered and unregistered.
 */
package com.evleren.panel.client.action;

public interface ClientActionListener {

	void clientActionRegistered(ClientAction action);

	void clientActionUnregistered(ClientAction action);
}
