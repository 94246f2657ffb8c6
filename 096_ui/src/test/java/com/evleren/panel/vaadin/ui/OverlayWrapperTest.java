/*
 * Checks when a click inside the overlay's holder hides the overlay, and the CSS that places the
 * overlay from the two alignments and the x and y offsets.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vaadin.event.LayoutEvents;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;

import org.junit.Test;

public class OverlayWrapperTest {

	@Test
	public void clickInOverlayHidesItOnlyWithHideOnClick() {
		OverlayWrapper wrapper = new OverlayWrapper();
		Label overlay = new Label("menu");
		wrapper.setOverlay(overlay);
		// setOverlay puts the overlay into a holder layout, and the clicks below go straight to
		// that holder's layout click listeners.
		CssLayout holder = (CssLayout) overlay.getParent();

		// Without hide-on-click, the overlay stays visible after a click.
		click(holder);
		assertTrue(wrapper.isOverlayVisible());

		wrapper.setHideOnClick(true);
		click(holder);
		assertFalse(wrapper.isOverlayVisible());
		assertFalse(holder.isVisible());
	}

	@Test
	public void overlayIsPlacedByBothAlignmentsAndOffsets() {
		OverlayWrapper wrapper = new OverlayWrapper();
		wrapper.setAlign(Alignment.BOTTOM_RIGHT);
		wrapper.setOverlayAlign(Alignment.TOP_RIGHT);
		// Worked example: the bottom-right anchor gives left and top of 100%. The top-right
		// overlay then shifts back by its own width (-100%) and not vertically (0%), and the
		// offsets add 0px and 10px.
		wrapper.setY(10);
		assertEquals("position: absolute; z-index: 1; left: 100%; top: 100%; transform: translate(calc(-100% + 0px), calc(0% + 10px));",
				wrapper.getOverlayCss());
		wrapper.setAlign(Alignment.MIDDLE_CENTER);
		wrapper.setOverlayAlign(Alignment.MIDDLE_CENTER);
		// Centred on both sides, the anchor is at 50% and the overlay shifts by -50%. An x of -5
		// appears as "+ -5px".
		wrapper.setX(-5);
		wrapper.setY(0);
		assertEquals("position: absolute; z-index: 1; left: 50%; top: 50%; transform: translate(calc(-50% + -5px), calc(-50% + 0px));",
				wrapper.getOverlayCss());
	}

	private static void click(CssLayout layout) {
		for (Object listener : layout.getListeners(LayoutEvents.LayoutClickEvent.class)) {
			((LayoutEvents.LayoutClickListener) listener)
					.layoutClick(new LayoutEvents.LayoutClickEvent(layout, new MouseEventDetails(), layout, null));
		}
	}
}
