package com.evleren.panel.lib.communication.request.api;

import com.evleren.panel.lib.communication.jms.IMessage;

/**
 * Answer to a {@link Request}. A failure on the answering side travels back in the exception; a
 * refusal that is no error travels back as a message.
 */
public class Reply extends IMessage {
	private static final long serialVersionUID = 1L;

	private Exception exception;
	private String message;

	public Reply() {
	}

	public Reply(Exception exception) {
		this.exception = exception;
	}

	public Reply(String message) {
		this.message = message;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
