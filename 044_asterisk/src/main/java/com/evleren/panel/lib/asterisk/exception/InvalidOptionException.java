package com.evleren.panel.lib.asterisk.exception;

/**
 * Checked exception thrown when an option of a recording file name mask variable cannot be applied.
 */
public class InvalidOptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidOptionException(String message) {
		super(message);
	}
}
