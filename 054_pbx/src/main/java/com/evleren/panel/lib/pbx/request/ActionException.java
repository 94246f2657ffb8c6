package com.evleren.panel.lib.pbx.request;

/**
 * Raised when a PBX action cannot be carried out, e.g. a model object it names is missing.
 */
public class ActionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ActionException() {
		super();
	}

	public ActionException(String message) {
		super(message);
	}

	public ActionException(Throwable t) {
		super(t);
	}

	public ActionException(String message, Throwable t) {
		super(message, t);
	}

}
