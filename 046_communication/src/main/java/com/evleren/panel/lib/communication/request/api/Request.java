package com.evleren.panel.lib.communication.request.api;

import com.evleren.panel.lib.communication.jms.IMessage;

/**
 * Request sent through the request topic manager connection, answered by a {@link Reply}.
 */
public class Request extends IMessage {
	private static final long serialVersionUID = 1L;
}
