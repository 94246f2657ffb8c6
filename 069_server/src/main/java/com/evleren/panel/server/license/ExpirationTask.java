package com.evleren.panel.server.license;

import java.util.TimerTask;

/**
 * The <code>TimerTask</code> extension to uninstall expiring licenses.
 * 
*/
final class ExpirationTask extends TimerTask {
	private LicenseExpirationTimer timer = null;
	
	/**
	 * Instantiates itself to act as the uninstall routine for <code>timer</code>.
	 * @param timer - <code>LicenseExpirationTimer</code> which handles the uninstalling routine
	 */
	ExpirationTask(LicenseExpirationTimer timer) {
		this.timer = timer;
	}
	@Override
	public final void run() {
		if (timer.active) {
			if (timer.repeating) {
				try {
					synchronized (timer.manager) {
						// Uninstall the license
						timer.manager.uninstallLicense(true);
						// Tell the world about it
						timer.manager.notifyListeners();
					}
				} catch (Exception e) {
					LicenseManager.logger.error("Failed to uninstall license", e);
				}
			}
			else
				timer.manager.deactivate();
		}
	}
}
