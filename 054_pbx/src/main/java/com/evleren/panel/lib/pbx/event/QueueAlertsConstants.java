/*
 * Holds one string constant; the private constructor throws, so no instance can be created, even
 * through reflection.
 */
package com.evleren.panel.lib.pbx.event;

public final class QueueAlertsConstants {
	private QueueAlertsConstants() {
		throw new IllegalStateException("QueueAlertsConstants cannot be initialized");
	}

	public static final String QUEUE_ALERTS_RRI_ID = "com.evleren.panel.server.core.queualerts.QueueAlerts"
			+ ".RRI";
}
