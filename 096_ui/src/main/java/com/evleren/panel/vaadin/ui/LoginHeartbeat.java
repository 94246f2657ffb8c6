package com.evleren.panel.vaadin.ui;

import com.vaadin.server.AbstractExtension;
import com.vaadin.ui.UI;

/**
 * Keeps a UI in touch with the server from the login screen on: while extended by this, the UI
 * polls the server at a fixed interval, so the session and its connection stay alive when nothing
 * else happens. Removing it restores the UI's previous poll interval.
 */
public class LoginHeartbeat extends AbstractExtension {
	private static final long serialVersionUID = 1L;

	/** Milliseconds between two polls. */
	static final int INTERVAL = 60000;

	private final UI ui;
	private final int previousPollInterval;

	public LoginHeartbeat(UI ui) {
		super(ui);
		this.ui = ui;
		previousPollInterval = ui.getPollInterval();
		ui.setPollInterval(INTERVAL);
	}

	@Override
	public void remove() {
		super.remove();
		ui.setPollInterval(previousPollInterval);
	}
}
