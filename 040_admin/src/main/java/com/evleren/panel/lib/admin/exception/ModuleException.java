package com.evleren.panel.lib.admin.exception;

/**
 * This is a checked exception. The constructors mirror those of Exception and add no state.
 */
public class ModuleException extends Exception {

	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;

	public ModuleException() {
		super();
	}

	public ModuleException(String message) {
		super(message);
	}

	public ModuleException(Throwable cause) {
		super(cause);
	}

	public ModuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
