/*
 * Reply sent once an incoming message has been handled, with type "success" and the request's
 * correlation id.
 */
package com.evleren.panel.ws.event.message;

public class SuccessWebsocketMessage extends CorrelatedWebsocketMessage {

	private static final long serialVersionUID = 8915072542291454986L;

	public SuccessWebsocketMessage() {
        this(null);
    }

    public SuccessWebsocketMessage(final String correlationId) {
        super("success", correlationId);
    }
}
