package com.evleren.panel.ws.event.message;

import com.evleren.panel.lib.core.ws.WebsocketMessage;

/**
 * A websocket message that carries the id the client gave it, so that the answer can be matched to it.
 */
public class CorrelatedWebsocketMessage extends WebsocketMessage {

	private static final long serialVersionUID = 1L;

	private String correlationId;

	public CorrelatedWebsocketMessage() {
	}

	public CorrelatedWebsocketMessage(String type, String correlationId) {
		super(type);
		this.correlationId = correlationId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}
}
