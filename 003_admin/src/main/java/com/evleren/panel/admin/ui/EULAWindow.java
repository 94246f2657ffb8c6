/*
 * Shows the branding EULA text read-only in a fixed-size modal window, with one button that closes
 * the window by asking the owning root UI to remove it.
 */
package com.evleren.panel.admin.ui;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.branding.Branding;

public class EULAWindow extends Window {
	private static final long serialVersionUID = 1L;

	public EULAWindow(final AdministrationRootUI app) {
		setCaption(app.__("com.evleren.panel.admin.ui.EULAWindow_EULALabel"));
		setModal(true);
		setResizable(false);
		
		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setMargin(true);
		mainLayout.setSpacing(true);
		mainLayout.setSizeUndefined();
		setContent(mainLayout);
		
		TextArea eulaTextArea = new TextArea(null, Branding.getEula());
		eulaTextArea.setColumns(30);
		eulaTextArea.setRows(20);
		// Read-only so the EULA shown in the dialog cannot be altered.
		eulaTextArea.setReadOnly(true);
		mainLayout.addComponent(eulaTextArea);
		
		Button okButton = new Button(app.__("com.evleren.panel.admin.ui.EULAWindow_OKLabel"));
		// Escape is bound as the button's click shortcut, so pressing it takes the same closing
		// path as a click.
		okButton.setClickShortcut(KeyCode.ESCAPE);
		mainLayout.addComponent(okButton);
		mainLayout.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);
		okButton.focus();
		
		okButton.addClickListener(new ClickListener() {
			private static final long serialVersionUID = 1L;

			public void buttonClick(ClickEvent event) {
				// EULAWindow.this is needed because a bare this here would be the anonymous
				// listener, not the window.
				app.removeWindow(EULAWindow.this);
			}
		});
		
	}
	
}
