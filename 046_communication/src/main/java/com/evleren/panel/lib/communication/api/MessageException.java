package com.evleren.panel.lib.communication.api;

/**
 * Thrown when a message (event, request or reply) could not be sent over the broker or no reply
 * came back in time.
 */
public class MessageException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
