/*
 * Checked exception that carries an optional message and cause through the four standard Exception
 * constructor forms, so callers must catch or declare it.
 */
package com.evleren.panel.lib.pbx.request;

public class RecordingNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public RecordingNotFoundException() {
		super();
	}

	public RecordingNotFoundException(String message) {
		super(message);
	}

	public RecordingNotFoundException(Throwable t) {
		super(t);
	}

	public RecordingNotFoundException(String message, Throwable t) {
		super(message, t);
	}

}
