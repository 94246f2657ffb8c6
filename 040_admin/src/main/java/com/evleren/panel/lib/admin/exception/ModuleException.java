package com.evleren.panel.lib.admin.exception;

/**
 * Thrown when a module or its bundles cannot be loaded. The constructors add no state.
 */
public class ModuleException extends RuntimeException {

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
