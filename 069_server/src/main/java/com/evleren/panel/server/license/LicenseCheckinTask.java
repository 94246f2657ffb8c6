package com.evleren.panel.server.license;

import java.util.TimerTask;

/**
 * The <code>TimerTask</code> extension to run the license check-in.
 * 
*/
final class LicenseCheckinTask extends TimerTask {
	private LicenseCheckinTimer timer = null;
	
	/**
	 * @param timer - <code>LicenseCheckinTimer</code> which handles the check-in routine
	 */
	LicenseCheckinTask(LicenseCheckinTimer timer) {
		this.timer = timer;
	}

	@Override
	public final void run() {
		if (timer.active) {
			timer.manager.checkin();
		}
	}
}
