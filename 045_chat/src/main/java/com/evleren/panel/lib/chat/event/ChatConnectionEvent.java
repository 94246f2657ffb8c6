package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This <code>ChatConnectionEvent</code> provides events information on the
 * status of the connection with the remote Chat server
 * </p>
 * 
 * 
 */
public interface ChatConnectionEvent extends ChatDriverEvent {
	
	/**
	 * Returns whether the chat remote server is connected
	 * 
	 * @return true the remote chat server is running and connectable.
	 */
	boolean isConnected();
	
	/**
	 * Returns the error message if any.
	 * 
	 * @return the error message or null if no error occured
	 */
	String getErrorMessage();
}
