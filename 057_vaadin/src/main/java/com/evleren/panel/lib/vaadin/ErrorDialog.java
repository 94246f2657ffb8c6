/*
 * Builds a modal dialog 600 pixels wide. It shows a styled message label above a read-only,
 * non-wrapping text area that holds the exception's printed stack trace, and an OK button bound to
 * Enter that closes the window. The three-argument constructor supplies a translated default
 * caption for the text area. All button and caption texts come from the application's __
 * translation.
 */
package com.evleren.panel.lib.vaadin;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Modal window that shows an error message and, under the content label, the stack trace of the
 * exception behind it, until OK (or Enter) closes it.
 */
public class ErrorDialog extends Window {

	private static final long serialVersionUID = 1L;

	public ErrorDialog(IVaadinApplication app, String message, Throwable exception) {
		this(app, message, app.__("com_evleren_panel_lib_vaadin_ErrorDialog_ContentLabel"), exception);
	}

	public ErrorDialog(IVaadinApplication app, String message, String contentLabel, Throwable exception) {
		setModal(true);
		setWidth("600px");
		center();

		VerticalLayout layout = new VerticalLayout();
		layout.setMargin(true);
		layout.setSpacing(true);
		setContent(layout);

		Label messageLabel = new Label(message);
		messageLabel.addStyleName("error-message");
		layout.addComponent(messageLabel);

		TextArea contentArea = new TextArea(contentLabel);
		contentArea.setWidth("100%");
		contentArea.setRows(12);
		// Turning off word wrap keeps each stack frame on one line; the area scrolls sideways
		// instead.
		contentArea.setWordwrap(false);
		// With a null exception, the area is still shown but left empty.
		if (exception != null) {
			StringWriter trace = new StringWriter();
			exception.printStackTrace(new PrintWriter(trace));
			contentArea.setValue(trace.toString());
		}
		// Read-only is set after the value, because a Vaadin field that is already read-only
		// refuses setValue.
		contentArea.setReadOnly(true);
		layout.addComponent(contentArea);

		Button okButton = new Button(app.__("com_evleren_panel_lib_vaadin_ConfirmationDialog_OKLabel"), event -> close());
		okButton.setClickShortcut(KeyCode.ENTER);
		layout.addComponent(okButton);
		layout.setComponentAlignment(okButton, Alignment.BOTTOM_RIGHT);
		okButton.focus();
	}
}
