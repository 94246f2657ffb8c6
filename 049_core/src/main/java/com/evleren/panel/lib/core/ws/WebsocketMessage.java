package com.evleren.panel.lib.core.ws;

import java.io.Serializable;

/**
 * A message sent over a websocket as JSON; the type tells the receiver how to read the rest.
 */
public class WebsocketMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	public WebsocketMessage() {
	}

	public WebsocketMessage(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
