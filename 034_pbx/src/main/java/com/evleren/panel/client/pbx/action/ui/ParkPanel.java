/*
 * Builds a 600 by 400 pixel parking panel with a call selector and a parking-lot selector side by
 * side above Cancel and Park buttons, and forwards input to a ParkPresenter. The panel registers
 * itself as its own action handler, so Enter asks the presenter to park the selected call through
 * transfer and Escape fires the inherited cancel listener, matching the two buttons. When shown,
 * it asks the presenter to set the default focus. setPresenter must be called before the panel is
 * shown or used.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.client.action.ui.ActionPanel;

public class ParkPanel extends ActionPanel implements ClientView<ActionPanel, ParkPanel, ParkPresenter> {
	private static final long serialVersionUID = 3759767819276049925L;

	private static final String I18N_KEY_CANCEL_LABEL = "com_evleren_panel_client_pbx_action_ui_ParkPanel_CancelLabel";
	private static final String I18N_KEY_PARK_LABEL = "com_evleren_panel_client_pbx_action_ui_ParkPanel_ParkLabel";

	private final Button cancelButton;
	private final Button transferButton;

	private ParkPresenter parkPresenter;

	public ParkPanel(ClientRootUI rootUI, Component userCallSelectionPanel, Component parkingLotSelectionPanel) {
		setWidth("600px");
		setHeight("400px");
		// Registering itself routes shortcut actions on this panel into handleAction below.
		addActionHandler(this);

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		setContent(mainLayout);
		
		HorizontalLayout selectorLayout = new HorizontalLayout();
		selectorLayout.setSizeFull();
		selectorLayout.setSpacing(true);
		selectorLayout.setMargin(false);
		mainLayout.addComponent(selectorLayout);
		// The selector row takes all the height left after the button row, with spacing between
		// the rows.
		mainLayout.setExpandRatio(selectorLayout, 1f);
		
		selectorLayout.addComponent(userCallSelectionPanel);
		selectorLayout.addComponent(parkingLotSelectionPanel);
		
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setWidth("100%");
		mainLayout.addComponent(buttonLayout);
		
		cancelButton = new Button(rootUI.__(I18N_KEY_CANCEL_LABEL));
		buttonLayout.addComponent(cancelButton);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);
		// The cancel slot absorbs spare width and aligns right, so both buttons sit at the right
		// edge.
		buttonLayout.setExpandRatio(cancelButton, 1f);
		cancelButton.addClickListener(new ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(ClickEvent event) {
				fireCancelListener();
			}
		});

		// Despite its field name, this button carries the park label and triggers
		// parkPresenter.transfer.
		transferButton = new Button(rootUI.__(I18N_KEY_PARK_LABEL));
		buttonLayout.addComponent(transferButton);
		buttonLayout.setComponentAlignment(transferButton, Alignment.BOTTOM_RIGHT);
		transferButton.addClickListener(new ClickListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(ClickEvent event) {
				parkPresenter.transfer();
			}
		});
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Default focus is requested only on show; hiding does not touch the presenter.
		if (visible) {
			parkPresenter.setDefaultFocus();
		}
	}

	@Override
	public void handleAction(Action action, Object sender, Object target) {
		if (action instanceof ShortcutAction) {
			ShortcutAction sa = (ShortcutAction) action;
			if (sa.getKeyCode() == KeyCode.ENTER) {
				parkPresenter.transfer();
				return;
			} else if (sa.getKeyCode() == KeyCode.ESCAPE) {
				fireCancelListener();
				return;
			}
		}
	}

	@Override
	public void setPresenter(ParkPresenter presenter) {
		this.parkPresenter = presenter;
	}
}
