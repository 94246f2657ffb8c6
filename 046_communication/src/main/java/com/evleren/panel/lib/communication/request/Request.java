package com.evleren.panel.lib.communication.request;

import java.io.Serializable;

public class Request extends com.evleren.panel.lib.communication.request.api.Request implements Serializable {
	private static final long serialVersionUID = -5829130081169608519L;
	private final long time = System.currentTimeMillis();
	private String requestId;
	private boolean update;
	private boolean durable;

	public long getTime() {
		return time;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Indicate that you want to receive an update to this request.
	 * 
	 * @return if the request should remain open for updates.
	 */
	public boolean isUpdate() {
		return update;
	}

	/**
	 * Indicate that you want to receive an update to this request.
	 * 
	 * @param update
	 *            if the request should remain open for updates.
	 */
	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isDurable() {
		return durable;
	}

	/**
	 * Marks the request as durable, so the reply is kept for the client
	 * even if it disconnects during the exchange.
	 * 
	 * @param durable
	 *            whether the request is durable
	 */
	public void setDurable(boolean durable) {
		this.durable = durable;
	}

}
