/*
 * Builds the fixed-size call transfer dialog: an attended-transfer checkbox at the top, the two
 * supplied selection components side by side, and cancel and transfer buttons at the bottom. The
 * transfer button and key code 13 call the presenter's transfer, and the cancel button and key
 * code 27 fire the panel's cancel listener. The presenter is attached after construction with
 * setPresenter. It then drives the checkbox through setUnattendedVisible and setUnattendedEnabled,
 * and reads the user's choice back through isAttended.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.client.action.ui.ActionPanel;

public class TransferPanel extends ActionPanel
	implements ClientView<ActionPanel, TransferPanel, TransferPresenter> {

	/**
	 * Set by setPresenter. The transfer button, handleAction and focus all call it, so
	 * setPresenter must run before the panel is shown or used; TransferPresenter.init does this
	 * right after construction.
	 */
	private TransferPresenter transferPresenter;
	
	private static final long serialVersionUID = 1L;
		
	private static final String ATTENDED_DESCRIPTION = "com_evleren_panel_client_pbx_action_ui_TransferPanel_AttendedDescription";
	private static final String ATTENDED_LABEL = "com_evleren_panel_client_pbx_action_ui_TransferPanel_AttendedLabel";
	
	private final CheckBox attendedTransferCheckBox;
	private final Button cancelButton;
	private final Button transferButton;
	
	public TransferPanel(ClientRootUI rootUI, Component callSelectionPanel, Component destinationSelectionPanel) {
		setWidth("600px");
		setHeight("400px");
		
		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setMargin(true);
		
		setContent(mainLayout);
		
		attendedTransferCheckBox = new CheckBox(rootUI.__(ATTENDED_LABEL));
		attendedTransferCheckBox.setDescription(rootUI.__(ATTENDED_DESCRIPTION));
		// Hidden until the presenter calls setUnattendedVisible, and while hidden isAttended
		// reports false whatever the box's value.
		attendedTransferCheckBox.setVisible(false);
		attendedTransferCheckBox.setSizeUndefined();
		
		mainLayout.addComponent(attendedTransferCheckBox);
		mainLayout.setComponentAlignment(attendedTransferCheckBox, Alignment.MIDDLE_RIGHT);
		
		HorizontalLayout selectorLayout = new HorizontalLayout();
		selectorLayout.setSizeFull();
		selectorLayout.setSpacing(true);
		selectorLayout.setMargin(false);
		
		mainLayout.addComponent(selectorLayout);
		// Ratio 1 lets the selector row take all the height left over after the checkbox and the
		// button row, which keep their natural height.
		mainLayout.setExpandRatio(selectorLayout, 1.0f);
		
		selectorLayout.addComponent(callSelectionPanel);
		selectorLayout.addComponent(destinationSelectionPanel);
		
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setHeight(null);
		buttonLayout.setWidth("100%");
		
		mainLayout.addComponent(buttonLayout);
		
		cancelButton = new Button(rootUI.__("com_evleren_panel_client_pbx_action_ui_TransferPanel_CancelLabel"));
		
		buttonLayout.addComponent(cancelButton);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);
		// The cancel cell absorbs all spare width, and with bottom-right alignment the cancel
		// button sits at the right edge of that cell, so both buttons end up together on the right
		// with cancel just left of transfer.
		buttonLayout.setExpandRatio(cancelButton, 1.0f);
		
		cancelButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				TransferPanel.this.fireCancelListener();
			}
		});
		
		transferButton = new Button(rootUI.__("com_evleren_panel_client_pbx_action_ui_TransferPanel_TransferLabel"));
		
		buttonLayout.addComponent(transferButton);
		buttonLayout.setComponentAlignment(transferButton, Alignment.BOTTOM_RIGHT);

		transferButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				transferPresenter.transfer();
			}
		});
	}
	
	/**
	 * True only when the checkbox is enabled, visible and ticked, so a disabled or hidden box
	 * never requests an attended transfer.
	 */
	public boolean isAttended() {
		if (attendedTransferCheckBox.isEnabled() && attendedTransferCheckBox.isVisible() &&
				attendedTransferCheckBox.getValue().booleanValue()) {
			return true;
		}
		
		return false;
	}

	public void handleAction(Action action, Object sender, Object target) {
		if (action instanceof ShortcutAction) {
			ShortcutAction sa = (ShortcutAction) action;
			
			// Key code 13 runs the same transfer as the button and 27 the same cancel as the
			// cancel button; any other key or action type is ignored.
			if (sa.getKeyCode() == 13) {
				transferPresenter.transfer();
				return;
			} else if (sa.getKeyCode() == 27) {
				fireCancelListener();
				return;
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Showing the panel moves focus through the presenter, which passes it on to the
		// destination selector.
		if (visible)
			focus();
	}

	@Override
	public void focus() {
		transferPresenter.setDefaultFocus();
	}
	
	@Override
	public void setPresenter(TransferPresenter presenter) {
		this.transferPresenter = presenter;
	}

	/**
	 * Despite its name, this toggles the attended-transfer checkbox; the presenter shows it only
	 * when the user's transfer type is ASK.
	 */
	public void setUnattendedVisible(boolean visible) {
		attendedTransferCheckBox.setVisible(visible);
	}
	
	public void setUnattendedEnabled(boolean enabled) {
		attendedTransferCheckBox.setEnabled(enabled);
	}
}
