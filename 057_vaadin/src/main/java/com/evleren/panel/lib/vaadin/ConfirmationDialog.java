/*
 * Modal window that shows a message with Cancel and OK buttons, whose captions come from the
 * application's __ lookup. Either button removes the window through the application as an OSGiUI.
 * Only OK calls the listener set with setConfirmationListener, and it clears the listener after
 * the call, so a second OK does nothing more. Escape triggers Cancel and Enter triggers OK.
 */
package com.evleren.panel.lib.vaadin;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.lunifera.runtime.web.vaadin.osgi.common.OSGiUI;

public class ConfirmationDialog extends Window {
	
	/**
	 * Stays null until set, and may be set after construction because it is only read when OK is
	 * clicked.
	 */
	private ConfirmationListener confirmationListener;
	
	public interface ConfirmationListener {
		public void accepted();
	}

	/**
	 * The app passed in must also be an OSGiUI, because both click handlers cast it to one to
	 * remove the window.
	 */
	public ConfirmationDialog(final IVaadinApplication app, String content) {
		super(app.__("com_evleren_panel_lib_vaadin_ConfirmationDialog_ConfirmationRequiredLabel"));
		setModal(true);
		
		center();

		final VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setMargin(true);
		mainLayout.setSpacing(true);
		mainLayout.setSizeUndefined();
		setContent(mainLayout);

		Label contentLable = new Label();
		// The message is shown as the label's caption, not its value.
		contentLable.setCaption(content);
		mainLayout.addComponent(contentLable);

		HorizontalLayout buttonLayout = new HorizontalLayout();
		// The fixed 120px row is split 0.5/0.5 between two full-width buttons, so each button gets
		// about 60px.
		buttonLayout.setWidth("120px");
		mainLayout.addComponent(buttonLayout);
		mainLayout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);

		Button cancelButton = new Button(app.__("com_evleren_panel_lib_vaadin_ConfirmationDialog_CancelLabel"), new Button.ClickListener() {
			@Override
			public void buttonClick(final Button.ClickEvent event) {
				((OSGiUI)app).removeWindow(ConfirmationDialog.this);
			}
		});
		cancelButton.setClickShortcut(KeyCode.ESCAPE);
		cancelButton.setWidth("100%");
		buttonLayout.addComponent(cancelButton);
		buttonLayout.setExpandRatio(cancelButton, 0.5f);

		Button okButton = new Button(app.__("com_evleren_panel_lib_vaadin_ConfirmationDialog_OKLabel"), new Button.ClickListener() {
			@Override
			public void buttonClick(final Button.ClickEvent event) {
				((OSGiUI)app).removeWindow(ConfirmationDialog.this);
				if(confirmationListener!=null){
					confirmationListener.accepted();
					confirmationListener = null;
				}
			}
		});
		okButton.setClickShortcut(KeyCode.ENTER);
		okButton.setWidth("100%");
		buttonLayout.addComponent(okButton);
		buttonLayout.setExpandRatio(okButton, 0.5f);

		// Focus starts on OK.
		okButton.focus();
	}

	public void setConfirmationListener(ConfirmationListener confirmationListener) {
		this.confirmationListener = confirmationListener;
	}
}
