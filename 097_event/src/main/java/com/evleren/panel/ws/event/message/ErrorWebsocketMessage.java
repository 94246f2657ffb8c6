package com.evleren.panel.ws.event.message;

/**
 * The answer to a message that could not be handled.
 */
public class ErrorWebsocketMessage extends CorrelatedWebsocketMessage {

	private static final long serialVersionUID = 1L;

	private String message;

	public ErrorWebsocketMessage() {
		this(null, null);
	}

	public ErrorWebsocketMessage(final String message, final String correlationId) {
		super("error", correlationId);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
