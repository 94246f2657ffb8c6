/*
 * Checks that creating the heartbeat sets the UI's poll interval to INTERVAL, and that removing it
 * sets the interval back to -1, which turns polling off in Vaadin.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertEquals;

import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;

import org.junit.Test;

public class LoginHeartbeatTest {

	@Test
	public void uiPollsWhileExtended() {
		UI ui = new UI() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void init(VaadinRequest request) {
			}
		};
		LoginHeartbeat heartbeat = new LoginHeartbeat(ui);
		assertEquals(LoginHeartbeat.INTERVAL, ui.getPollInterval());
		heartbeat.remove();
		assertEquals(-1, ui.getPollInterval());
	}
}
