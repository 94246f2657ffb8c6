package com.evleren.panel.lib.asterisk.exception;

/**
 * Checked exception thrown when a recording file name mask names a variable that does not exist.
 */
public class InvalidVariableException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidVariableException(String message) {
		super(message);
	}
}
