/*
 * Builds a fixed 600 by 400 pixel action panel that shows a call-selection component above a
 * Cancel and a Hold button, and routes user input to a HoldPresenter. Clicks and the Enter and
 * Escape shortcuts either ask the presenter to hold the selected call or fire the inherited cancel
 * listener. The presenter is injected after construction through setPresenter, so it must be set
 * before any hold input arrives.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.client.action.ui.ActionPanel;

public class HoldPanel extends ActionPanel implements ClientView<ActionPanel, HoldPanel, HoldPresenter> {
	private static final long serialVersionUID = 1597647717717495097L;

	private final Panel callPanel;
	private final Button cancelButton;
	private final Button holdButton;

	private HoldPresenter holdPresenter;

	public HoldPanel(ClientRootUI rootUI, Panel callPanel) {
		this.callPanel = callPanel;
		
		setWidth("600px");
		setHeight("400px");

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setMargin(true);
		setContent(mainLayout);
		
		// The call selector gets expand ratio 1 so it takes all the height that the button row
		// leaves.
		mainLayout.addComponent(callPanel);
		mainLayout.setExpandRatio(callPanel, 1f);
		
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setWidth("100%");
		mainLayout.addComponent(buttonLayout);
		
		cancelButton = new Button(rootUI.__("com_evleren_panel_client_pbx_action_ui_HoldPanel_CancelLabel"));
		buttonLayout.addComponent(cancelButton);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);
		// The cancel slot takes all spare width and is aligned bottom-right, so both buttons end
		// up together at the right edge.
		buttonLayout.setExpandRatio(cancelButton, 1f);
		cancelButton.addClickListener(new ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(ClickEvent event) {
				fireCancelListener();
			}
		});
		
		holdButton = new Button(rootUI.__("com_evleren_panel_client_pbx_action_ui_HoldPanel_HoldLabel"));
		buttonLayout.addComponent(holdButton);
		buttonLayout.setComponentAlignment(holdButton, Alignment.BOTTOM_RIGHT);
		holdButton.addClickListener(new ClickListener() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void buttonClick(ClickEvent event) {
				holdPresenter.hold();
			}
		});
	}
	
	@Override
	public void handleAction(Action action, Object sender, Object target) {
		// Only the Enter and Escape shortcuts act; any other action is ignored.
		if (action instanceof ShortcutAction) {
			ShortcutAction sa = (ShortcutAction) action;
			if (sa.getKeyCode() == KeyCode.ENTER) {
				holdPresenter.hold();
				return;
			} else if (sa.getKeyCode() == KeyCode.ESCAPE) {
				fireCancelListener();
				return;
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Focus moves into the call selector only when the panel is shown, not when it is hidden.
		if (visible) {
			callPanel.focus();
		}
	}

	@Override
	public void setPresenter(HoldPresenter presenter) {
		this.holdPresenter = presenter;
	}
}
