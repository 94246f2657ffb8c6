/*
 * Sends layout clicks straight to the root layout's click listeners and checks that a single click
 * is not counted while a double click is.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertEquals;

import com.vaadin.event.LayoutEvents;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.HorizontalLayout;

import org.junit.Test;

public class CallHistoryComponentTest {

	/** The browser's event types, as MouseEventDetails carries them. */
	private static final int CLICK = 0x1, DOUBLE_CLICK = 0x2;

	private int doubleClicks;

	@Test
	public void onlyDoubleClicksReachTheListeners() {
		CallHistoryComponent entry = new CallHistoryComponent();
		entry.addDoubleClickListener(new CallHistoryComponent.DoubleClickListener() {
			@Override
			public void onDoubleClick() {
				doubleClicks++;
			}
		});
		HorizontalLayout root = (HorizontalLayout) entry.iterator().next();

		click(root, CLICK);
		click(root, DOUBLE_CLICK);

		assertEquals(1, doubleClicks);
	}

	private static void click(HorizontalLayout root, int type) {
		MouseEventDetails details = new MouseEventDetails();
		details.setType(type);
		// Calls every layout click listener registered on the root directly, bypassing the client,
		// with details that carry the given event type.
		for (Object listener : root.getListeners(LayoutEvents.LayoutClickEvent.class)) {
			((LayoutEvents.LayoutClickListener) listener).layoutClick(new LayoutEvents.LayoutClickEvent(root, details, root, null));
		}
	}
}
