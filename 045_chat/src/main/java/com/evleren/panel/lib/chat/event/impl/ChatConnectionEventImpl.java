package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatConnectionEvent;

/**
 * <p>
 * This <code>ChatConnectionEvent</code> provides events information on the
 * status of the connection with the remote Chat server
 * </p>
 * 
 * 
 */
public class ChatConnectionEventImpl extends ChatDriverEventImpl implements
		ChatConnectionEvent {

	private static final long serialVersionUID = -7552494103431850950L;

	/**
	 * Both fields are set once in the constructor and never change afterwards.
	 */
	private final boolean connected;

	private final String errorMessage;

	/**
	 * Basic ctor
	 * 
	 * @param connected
	 * @param errorMessage
	 */
	public ChatConnectionEventImpl(final boolean connected,
			final String errorMessage) {
		super();
		this.connected = connected;
		// No check ties the two values together; errorMessage is stored as given, null included.
		this.errorMessage = errorMessage;
	}

	/**
	 * Returns whether the chat remote server is connected
	 * 
	 * @return true the remote chat server is running and connectable.
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns the error message if any.
	 * 
	 * @return the error message or null if no error occured
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

}
