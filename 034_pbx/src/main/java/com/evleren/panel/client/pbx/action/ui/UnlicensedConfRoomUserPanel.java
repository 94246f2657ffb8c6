/*
 * Shows a fixed-size panel holding one localized message centered in it, and lets key code 27 fire
 * the cancel listener, with focus requested whenever the panel becomes visible.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.action.ui.ActionPanel;

public class UnlicensedConfRoomUserPanel
	extends ActionPanel {
	private static final String I18N_KEY_UNLICENSED = "com.evleren.panel.client.pbx.action.ui.confroom.unlicensed";
	private static final long serialVersionUID = 1L;

	public UnlicensedConfRoomUserPanel(ClientRootUI rootUI) {
		setWidth("500px");
		setHeight("200px");
		
		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setMargin(true);
		
		setContent(mainLayout);
		
		Label messageLabel = new Label(rootUI.__(I18N_KEY_UNLICENSED));
		messageLabel.setSizeUndefined();
		
		mainLayout.addComponent(messageLabel);
		mainLayout.setComponentAlignment(messageLabel, Alignment.MIDDLE_CENTER);
	}
	
	public void handleAction(Action action, Object sender, Object target) {
		if (action instanceof ShortcutAction) {
			ShortcutAction sa = (ShortcutAction) action;
			
			// Only key code 27 is handled; the panel has no confirm action, so every other key is
			// ignored.
			if (sa.getKeyCode() == 27) {
				fireCancelListener();
				return;
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible)
			focus();
	}
}
