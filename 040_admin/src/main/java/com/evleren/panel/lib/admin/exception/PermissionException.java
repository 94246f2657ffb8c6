package com.evleren.panel.lib.admin.exception;

/**
 * This exception should be thrown whenever a permission conflict occurs.
 */
public class PermissionException extends Exception {

	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;

	public PermissionException() {
		super();
	}

	/**
	 * Use this form to keep the originating exception as the cause.
	 */
	public PermissionException(String message, Throwable cause) {
		super(message, cause);
	}

	public PermissionException(String message) {
		super(message);
	}

	public PermissionException(Throwable cause) {
		super(cause);
	}
}
