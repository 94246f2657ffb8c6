/*
 * Lays out a 600 by 400 pixel dialog around a call selection component supplied by the caller,
 * with Cancel and Hang up buttons below it. Hang up, by button or Enter, goes to
 * HangupPresenter.hangup, while Cancel or Escape fires the inherited cancel listener. Showing the
 * panel asks the presenter to pick a default call and focus the selection. setPresenter must
 * therefore come before the panel is made visible or any button is clicked.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.client.action.ui.ActionPanel;

public class HangupPanel extends ActionPanel implements ClientView<ActionPanel, HangupPanel, HangupPresenter> {

	private static final long serialVersionUID = 823033105946956154L;
	private static final String I18N_KEY_CANCEL_LABEL = "com_evleren_panel_client_pbx_action_ui_HangupPanel_CancelLabel";
	private static final String I18N_KEY_HANGUP_LABEL = "com_evleren_panel_client_pbx_action_ui_HangupPanel_HangupLabel";
	private final Button cancelButton;
	private final Button hangupButton;
	private HangupPresenter presenter;

	public HangupPanel(final ClientRootUI rootUI, final Component userCallSelectionPanel) {
		
		setWidth("600px");
		setHeight("400px");
		
		final VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		
		setContent(mainLayout);
		mainLayout.addComponent(userCallSelectionPanel);
		// Expand ratio 1 gives the call selection all vertical space not used by the button row.
		mainLayout.setExpandRatio(userCallSelectionPanel, 1);
		
		final HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setWidth("100%");
		mainLayout.addComponent(buttonLayout);
		
		cancelButton = new Button(rootUI.__(I18N_KEY_CANCEL_LABEL));
		buttonLayout.addComponent(cancelButton);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);
		// Expanding the cancel button's cell pushes the hang up button to the right edge.
		buttonLayout.setExpandRatio(cancelButton, 1);
		cancelButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void buttonClick(Button.ClickEvent event) {
				fireCancelListener();
			}
		});
		
		hangupButton = new Button(rootUI.__(I18N_KEY_HANGUP_LABEL));
		buttonLayout.addComponent(hangupButton);
		buttonLayout.setComponentAlignment(hangupButton, Alignment.BOTTOM_RIGHT);
		hangupButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void buttonClick(Button.ClickEvent event) {
				presenter.hangup();
			}
		});
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			presenter.setDefaultFocus();
		}
	}

	/**
	 * Enter hangs up whatever call is selected, the same as the button, and Escape closes like
	 * Cancel. Other keys are ignored.
	 */
	public void handleAction(Action action, Object sender, Object target) {
		if (action instanceof ShortcutAction) {
			final ShortcutAction sa = (ShortcutAction) action;
			if (sa.getKeyCode() == ShortcutAction.KeyCode.ENTER) {
				presenter.hangup();
			} else if (sa.getKeyCode() == ShortcutAction.KeyCode.ESCAPE) {
				fireCancelListener();
			}
		}
	}

	@Override
	public void setPresenter(HangupPresenter presenter) {
		this.presenter = presenter;
	}
}
