/*
 * Serializable base holding the sender's full client id and its base id.
 */
package com.evleren.panel.lib.communication.jms;

import java.io.Serializable;

public class IMessage implements Serializable {
	private String clientId;
	private String baseClientId;
	private static final long serialVersionUID = 1L;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		// The base id is everything before the last hyphen, e.g. "CLIENT-abc-1" gives
		// "CLIENT-abc"; an id without a hyphen makes substring throw.
		this.baseClientId = clientId.substring(0, clientId.lastIndexOf("-"));
		this.clientId = clientId;
	}

	public String getBaseClientId() {
		return baseClientId;
	}

	public void setBaseClientId(String baseClientId) {
		this.baseClientId = baseClientId;
	}
}
