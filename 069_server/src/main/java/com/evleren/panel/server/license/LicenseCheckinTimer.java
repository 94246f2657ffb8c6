package com.evleren.panel.server.license;

import java.util.Timer;

/**
 * A Timer that runs the license check-in once a day
*/
final class LicenseCheckinTimer extends Timer {
	boolean active = true;
	final LicenseManager manager;
	
	public LicenseCheckinTimer(LicenseManager manager) {
		super("LicenseReactivationTimer");
		this.manager = manager;
	}
	
	public final void start() {
		schedule(new LicenseCheckinTask(this), 86400000L, 86400000L);
	}
	
	public final void stop() {
		active = false;
		cancel();
	}
}
