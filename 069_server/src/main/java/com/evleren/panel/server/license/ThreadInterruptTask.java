package com.evleren.panel.server.license;

import java.util.TimerTask;

/**
 * Interrupts a waiting thread when a license bind request times out
 */
final class ThreadInterruptTask extends TimerTask {

    private Thread thread;

    /**
     * Creates a new instance of ThreadInterruptTask
     * @param t thread to interrupt
     */
    ThreadInterruptTask(LicenseManager licenseManager, Thread t) {
        //Set local thread reference
        thread = t;
    }

    /**
     * Called by timer when time out is reached.
     * Will interrupt the associated thread
     */
    public final void run() {
        thread.interrupt();
    }
}
