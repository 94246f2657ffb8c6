/*
 * Runs an update check on the executor with force set to false, so the minimum interval between
 * checks still applies.
 */
package com.evleren.panel.server.framework;

final class ForcedUpdateCheckTask implements Runnable {

    private SystemUpdateManager updateManager = null;

    ForcedUpdateCheckTask(SystemUpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    @Override
    public final void run() {
        updateManager.checkForUpdates(false);
    }

}
