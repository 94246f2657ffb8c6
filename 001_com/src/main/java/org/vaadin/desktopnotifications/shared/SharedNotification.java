package org.vaadin.desktopnotifications.shared;

import java.io.Serializable;

/**
 * A desktop notification shown in the browser, as the server and the browser share it. Stand-in
 * for the desktop notifications add-on's class, which no registry serves: the notifier hands one
 * out for each shown notification and takes it back to hide it.
 */
public class SharedNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String title;
	public String body;
	/** Key of the icon resource in the notifier's state, or null. */
	public String icon;

	public SharedNotification() {
	}

	public SharedNotification(int id, String icon, String title, String body) {
		this.id = id;
		this.icon = icon;
		this.title = title;
		this.body = body;
	}
}
