package com.evleren.panel.client.session;

/**
 * Thrown when a requested client session does not exist.
 */
public class SessionNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SessionNotAvailableException() {
		super();
	}

	public SessionNotAvailableException(String message) {
		super(message);
	}
}
