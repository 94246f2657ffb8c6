/*
 * Checks the exact option string a conference room builds from the three flags set on it.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AsteriskUserConfRoomConfigurationTest {

	@Test
	public void disabledJoinNotificationGivesQuietMode() {
		AsteriskUserConfRoomConfiguration room = new AsteriskUserConfRoomConfiguration("1", "Sales", "600");
		room.setAnnounceUserCount(true);
		room.setDisableJoinNotification(true);
		room.setRecord(true);
		assertEquals("dcqr", room.getRoomOptionsString());
	}
}
