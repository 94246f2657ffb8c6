/*
 * Checks that an OverlayPopupButton's own click listener toggles the overlay before a listener
 * added later runs. The later listener sees the overlay shown after the first click and hidden
 * after the second.
 */
package com.evleren.panel.lib.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.Label;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OverlayPopupButtonTest {

	@Test
	public void buttonTogglesPopupBeforeLaterListenersRun() {
		final List<Boolean> seen = new ArrayList<Boolean>();
		final OverlayPopupButton popupButton = new OverlayPopupButton() {
			private static final long serialVersionUID = 1L;
			{
				setPopupContent(new Label("popup"));
				// Instance initializers run after the superclass constructor, so this listener is
				// added after any listener that constructor registered.
				button.addClickListener(event -> seen.add(isOverlayVisible()));
			}
		};
		assertFalse(popupButton.isOverlayVisible());

		popupButton.button.click();
		assertTrue(popupButton.isOverlayVisible());
		popupButton.button.click();

		assertFalse(popupButton.isOverlayVisible());
		assertEquals(2, seen.size());
		assertTrue(seen.get(0));
		assertFalse(seen.get(1));
	}
}
