/*
 * Checks the layout of an ErrorDialog: a message label first, then a text area. The text area's
 * caption is the translation key, and its text starts with the exception's string form and holds
 * the stack frames of this test.
 */
package com.evleren.panel.lib.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import org.junit.Test;

public class ErrorDialogTest {

	@Test
	public void showsMessageAndStackTraceUnderContentLabel() {
		ErrorDialog dialog = new ErrorDialog(new TestApplication(), "Saving failed",
				new IllegalStateException("disk full"));

		VerticalLayout layout = (VerticalLayout) dialog.getContent();
		TextArea content = (TextArea) layout.getComponent(1);
		assertEquals("Saving failed", ((Label) layout.getComponent(0)).getValue());
		// The caption equals the key because TestApplication translates each key to itself.
		assertEquals("com_evleren_panel_lib_vaadin_ErrorDialog_ContentLabel", content.getCaption());
		assertTrue(content.getValue().startsWith("java.lang.IllegalStateException: disk full"));
		assertTrue(content.getValue().contains("at com.evleren.panel.lib.vaadin.ErrorDialogTest"));
	}
}
