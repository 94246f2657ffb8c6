/*
 * Builds a fixed-size modal notice: a label with the message and a right-aligned OK button that
 * closes the window. The button is labelled through the application's translation and bound to
 * Enter.
 */
package com.evleren.panel.lib.vaadin;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

/**
 * Modal window that shows a message to the user until OK (or Enter) closes it.
 */
public class NoticeDialog extends Window {

	private static final long serialVersionUID = 1L;

	public NoticeDialog(IVaadinApplication app, String message) {
		setModal(true);
		setResizable(false);
		center();

		VerticalLayout layout = new VerticalLayout();
		layout.setMargin(true);
		layout.setSpacing(true);
		// An undefined layout size lets the window shrink to fit the message instead of taking a
		// fixed width.
		layout.setSizeUndefined();
		setContent(layout);

		layout.addComponent(new Label(message));

		Button okButton = new Button(app.__("com_evleren_panel_lib_vaadin_ConfirmationDialog_OKLabel"), event -> close());
		okButton.setClickShortcut(KeyCode.ENTER);
		layout.addComponent(okButton);
		layout.setComponentAlignment(okButton, Alignment.BOTTOM_RIGHT);
		okButton.focus();
	}
}
