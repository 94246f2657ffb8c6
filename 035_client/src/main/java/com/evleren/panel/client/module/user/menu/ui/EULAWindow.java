/*
 * Shows the Branding EULA text in a modal, non-resizable window. The text sits in a read-only
 * 30-column, 20-row text area, with an OK button below that closes the window; Escape triggers the
 * same button.
 */
package com.evleren.panel.client.module.user.menu.ui;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.client.ClientRootUI;

public class EULAWindow extends Window {
	private static final long serialVersionUID = 1L;
	
	public EULAWindow(final ClientRootUI app) {
		setCaption(app.getLanguage().get("com_evleren_panel_client_module_preference_ui_AboutPreferenceComponent_EULALabel"));
		
		setModal(true);
		setResizable(false);
		
		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setMargin(true);
		mainLayout.setSpacing(true);
		mainLayout.setSizeUndefined();
		setContent(mainLayout);
		
		TextArea eulaTextArea = new TextArea(null,Branding.getEula());
		eulaTextArea.setColumns(30);
		eulaTextArea.setRows(20);
		// The read-only text area lets the user scroll and select the text but not edit it.
		eulaTextArea.setReadOnly(true);
		mainLayout.addComponent(eulaTextArea);
		
        Button okButton = new Button(app.getLanguage().get("com_evleren_panel_client_module_preference_ui_AboutPreferenceComponent_OKLabel"));
        // Escape fires the OK button, so it closes the window like a click does.
        okButton.setClickShortcut(KeyCode.ESCAPE);
        mainLayout.addComponent(okButton);
        mainLayout.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);
        // Focus starts on OK, so Enter or Escape can close the window right away.
        okButton.focus();
        okButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event)
            {
                app.removeWindow(EULAWindow.this);
            }
        });
        
	}
}
