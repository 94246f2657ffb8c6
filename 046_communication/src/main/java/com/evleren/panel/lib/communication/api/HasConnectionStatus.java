package com.evleren.panel.lib.communication.api;

/**
 * Provides connection status management methods.
 *
 */
public interface HasConnectionStatus {

	/**
	 * Add a connection listener.
	 * 
	 * @param listener The listener.
	 */
	public void addConnectionListener(ConnectionListener listener);

	/**
	 * Remove a connection listener.
	 * 
	 * @param listener The listener.
	 */
	public void removeConnectionListener(ConnectionListener listener);
	
	/**
	 * Get the connection status, true if connected, false if disconnected.
	 */
	public boolean isConnected();
}
