/*
 * Holds component state that Vaadin copies from server to client for a desktop notifier.
 */
package org.vaadin.desktopnotifications.shared;

import com.vaadin.shared.AbstractComponentState;

public class DesktopNotifierState extends AbstractComponentState {
	private static final long serialVersionUID = -1888591892008043579L;
	public static final String ICON = "notifier_icon";
	/**
	 * Prompt text sent to the client; it defaults to a first-login message.
	 */
	public String text = "It looks like this is the first time you're logging in with this browser. To enable desktop notifications, please select 'Allow' in the dialog that appears next.";
}
