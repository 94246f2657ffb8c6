package com.evleren.panel.lib.communication.request.api;

import com.evleren.panel.lib.communication.jms.IMessage;

/**
 * Message handed to a request listener that expects no reply.
 */
public class Action extends IMessage {
	private static final long serialVersionUID = 1L;
}
