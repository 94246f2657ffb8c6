/*
 * Checked exception type whose four constructors pass an optional message and cause unchanged to
 * Exception.
 */
package com.evleren.panel.lib.chat.exception;

public class ChatException extends Exception {

	/**
	 * Fixed serialization identifier for instances of this exception.
	 */
	private static final long serialVersionUID = 2241585083286560487L;

	public ChatException() {
		super();
	}

	public ChatException(String msg) {
		super( msg );
	}

	public ChatException(Throwable t) {
		super( t );
	}

	public ChatException(String msg, Throwable t) {
		super( msg, t );
	}

}
