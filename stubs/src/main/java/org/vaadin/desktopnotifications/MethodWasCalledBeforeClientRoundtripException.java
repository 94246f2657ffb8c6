/*
 * Stand-in for an exception of the Vaadin 7 desktop notifications add-on, which no registry
 * serves: the browser has not yet reported its notification settings.
 */
package org.vaadin.desktopnotifications;

public class MethodWasCalledBeforeClientRoundtripException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MethodWasCalledBeforeClientRoundtripException() {
		super("The browser has not reported its notification settings yet.");
	}
}
