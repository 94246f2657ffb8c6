package com.evleren.panel.server.core.asterisk.driver;

/**
 * Checked exception used by the drivers; CDRDriver wraps any data source or mapper setup failure
 * in it.
 */
public class AsteriskDriverException extends Exception {

	/** Serial version UID **/
	private static final long serialVersionUID = 1L;

	public AsteriskDriverException() {
        //Do nothing
	}

	/**
	 * @param message
	 */
	public AsteriskDriverException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public AsteriskDriverException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public AsteriskDriverException(String message, Throwable cause) {
		super(message, cause);
	}

}
