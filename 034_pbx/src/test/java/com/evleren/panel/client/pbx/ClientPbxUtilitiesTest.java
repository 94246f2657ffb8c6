/*
 * Checks that getMostActiveState reads the linked peer segment's type, queue and hold flag, that
 * updateStyleNames swaps a component's status class, and that formatTime renders call durations.
 */
package com.evleren.panel.client.pbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.client.pbx.ClientPbxUtilities.CallSegmentState;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Queue;
import com.vaadin.ui.Label;

import org.junit.Test;

/**
 * The user status colour: the state of a call segment and the one style class it puts on a component.
 */
public class ClientPbxUtilitiesTest {

	@Test
	public void linkedPeerDecidesStateAndComponentKeepsOneStatusClass() {
		final CallSegment mine = new CallSegment();
		mine.setType(CallSegment.Type.INTERNAL);
		final CallSegment peer = new CallSegment();
		peer.setType(CallSegment.Type.INTERNAL);
		mine.setLinkedCallSegment(peer);
		// With both segments internal the state is ON_INTERNAL_CALL. Only the peer changes in the
		// next step, so the peer's type is what decides.
		assertEquals(CallSegmentState.ON_INTERNAL_CALL, ClientPbxUtilities.getMostActiveState(mine));

		peer.setType(CallSegment.Type.EXTERNAL);
		assertEquals(CallSegmentState.ON_CALL, ClientPbxUtilities.getMostActiveState(mine));

		// A last queue on the external peer raises ON_CALL to QUEUE_CALL.
		peer.setLastQueue(new Queue());
		assertEquals(CallSegmentState.QUEUE_CALL, ClientPbxUtilities.getMostActiveState(mine));

		// Hold outranks the queue the peer came from.
		peer.setOnHold(true);
		final Label label = new Label();
		ClientPbxUtilities.updateStyleNames(label, ClientPbxUtilities.getMostActiveState(mine));
		assertTrue(label.getStyleName().contains(ClientPbxUtilities.CLASS_NAME_HOLD));

		peer.setOnHold(false);
		ClientPbxUtilities.updateStyleNames(label, ClientPbxUtilities.getMostActiveState(mine));
		// Exact equality shows the hold class was taken off and only the queue class remains, not
		// added beside it.
		assertEquals(ClientPbxUtilities.CLASS_NAME_QUEUE, label.getStyleName());
		assertFalse(label.getStyleName().contains(ClientPbxUtilities.CLASS_NAME_HOLD));
	}

	@Test
	public void callTimeDropsZeroHoursOnly() {
		// 65 s is 1 min 5 s, and the zero hour is left out; 3725 s is 1 h 2 min 5 s; 90000 s is 25
		// h, so hours do not wrap at 24.
		assertEquals("01:05", ClientPbxUtilities.formatTime(65));
		assertEquals("01:02:05", ClientPbxUtilities.formatTime(3725));
		assertEquals("25:00:00", ClientPbxUtilities.formatTime(90000));
	}
}
