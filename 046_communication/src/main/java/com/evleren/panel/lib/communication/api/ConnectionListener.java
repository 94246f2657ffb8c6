/*
 * Callback pair telling a listener the connection was established or lost.
 */
package com.evleren.panel.lib.communication.api;

public interface ConnectionListener {
	void onConnected();
	void onDisconnected();
}
