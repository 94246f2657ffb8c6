package com.evleren.panel.lib.admin.asterisk.model.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.enums.AlertType;

import org.junit.Test;

/**
 * The core server edits alert sets with alerts rebuilt from the stored id only; those must reach
 * the stored alert.
 */
public class AsteriskQueueAlertConfigurationTest {

	@Test
	public void alertsAreMatchedByIdAlone() {
		AsteriskQueueAlertConfiguration set = new AsteriskQueueAlertConfiguration("set-1", "Busy");
		AlertConfiguration stored = new AlertConfiguration(true, AlertType.CALLS_IN_QUEUE, new AlertConfiguration.Range(2, 5), 0xff0000);
		set.addAlert(stored);

		// a second alert with the same id is not added twice
		set.addAlert(new AlertConfiguration(stored.getId(), false, AlertType.TOTAL_CALLS, 0, 1, 0));
		assertSame(stored, set.getAlerts().get(stored.getId()));

		AlertConfiguration edited = new AlertConfiguration(stored.getId(), false, AlertType.CALLS_IN_QUEUE, 3, 9, 0x00ff00);
		set.updateAlert(edited);
		assertEquals(9, set.getAlerts().get(stored.getId()).getRange().getMax());

		set.removeAlert(new AlertConfiguration(stored.getId(), false, AlertType.CALLS_IN_QUEUE, 0, 0, 0));
		assertTrue(set.getAlerts().isEmpty());
	}
}
