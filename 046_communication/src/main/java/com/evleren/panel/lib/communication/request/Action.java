/*
 * Message that expects no reply. It records its creation time once, when the object is built, and
 * carries a request id that callers set afterwards. It is serializable for transport.
 */
package com.evleren.panel.lib.communication.request;

import java.io.Serializable;

public class Action extends com.evleren.panel.lib.communication.request.api.Action implements Serializable{
	private static final long serialVersionUID = -7755719185468610184L;
	private final long time = System.currentTimeMillis();
	private String requestId;
	public long getTime(){
		return time;
	}
	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
}
