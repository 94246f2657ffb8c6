package com.evleren.panel.server.license;

import java.util.Date;
import java.util.Timer;

/**
 * Handles listening for license expiration and unistalling
 */
final class LicenseExpirationTimer extends Timer {

	boolean active = true;
	boolean repeating = false;
	private Date expirationDate;
	final LicenseManager manager;

	/**
	 * Creates a new instance of LicenseExpirationTimer
	 * @param manager LicenseManager to watch
	 */
	public LicenseExpirationTimer(LicenseManager manager, Date date, boolean repeating) {
		super("LicenseExpirationTimer");
		this.manager = manager;
		this.expirationDate = date;
		this.repeating = repeating;
	}

	/**
	 * Schedules the task for the expiration date of the license
	 */
	public final void schedule2() {
		schedule(new ExpirationTask(LicenseExpirationTimer.this), expirationDate);
	}

	public final void stop() {
		active = false;
		cancel();
	}
}
