package com.evleren.panel.lib.communication.request;

/**
 * Answer to a {@link Request}, sent back by a request listener.
 */
public class Reply extends com.evleren.panel.lib.communication.request.api.Reply {
	private static final long serialVersionUID = 1L;

	public Reply() {
	}

	public Reply(Exception exception) {
		super(exception);
	}

	public Reply(String message) {
		super(message);
	}
}
