/*
 * Checks the elapsed time text: mm:ss under an hour, hh:mm:ss past it, empty for -1, and 00:00 for
 * a future start.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimerLabelTest {

	@Test
	public void showsTimeElapsedSinceStart() {
		// 65.5 seconds ago shows 01:05; 3725.5 seconds, that is one hour, two minutes and five
		// seconds, shows 01:02:05.
		TimerLabel label = new TimerLabel(System.currentTimeMillis() - 65500);
		assertEquals("01:05", label.getValue());
		label.setStartTime(System.currentTimeMillis() - 3725500);
		assertEquals("01:02:05", label.getValue());
		label.setStartTime(-1);
		assertEquals("", label.getValue());
	}

	@Test
	public void startInTheFutureShowsZero() {
		assertEquals("00:00", new TimerLabel(System.currentTimeMillis() + 5000).getValue());
	}
}
