/*
 * Checks that setting a value clears the indeterminate flag and removes the "indeterminate" style
 * name.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CustomCheckBoxTest {

	@Test
	public void changingTheValueEndsTheIndeterminateState() {
		CustomCheckBox box = new CustomCheckBox();
		box.setIndeterminate(true);
		assertTrue(box.getStyleName().contains("indeterminate"));
		box.setValue(true);
		assertFalse(box.isIndeterminate());
		assertFalse(box.getStyleName().contains("indeterminate"));
	}
}
