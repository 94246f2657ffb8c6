/*
 * Lays out a 600 by 400 pixel originate panel with the source-extension selector and the
 * destination selector side by side above Cancel and Call buttons. Every call input, whether the
 * button or the Enter shortcut, goes to OriginatePresenter.call, while Cancel, Escape and the
 * public cancel method fire the inherited cancel listener. Focus and visibility changes are also
 * forwarded to the presenter, which picks the default extension and focuses the destination field.
 * The presenter is supplied by setPresenter and is used without a null check, so it must be set
 * before the panel is shown, focused or clicked.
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
import com.evleren.panel.lib.pbx.model.Extension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OriginatePanel extends com.evleren.panel.client.action.ui.ActionPanel implements ClientView<ActionPanel, OriginatePanel, OriginatePresenter> {

	/**
	 * Implemented by code that wants to hear when an originating extension changes;
	 * OriginatePresenter fires it.
	 */
	public interface OriginateListener {
		void extensionChanged(Extension extension);
	}

	private final Button cancelButton;
	private final Button callButton;

	private OriginatePresenter presenter;

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(OriginatePanel.class);

	private static final String I18N_KEY_CANCEL_LABEL = "com_evleren_panel_client_pbx_action_ui_OriginatePanel_CancelLabel";
	private static final String I18N_KEY_CALL_LABEL = "com_evleren_panel_client_pbx_action_ui_OriginatePanel_CallLabel";
	
	public OriginatePanel(final ClientRootUI rootUI, Component userExtensionSelectionPanel, Component destinationSelectionPanel) {
		setWidth("600px");
		setHeight("400px");
		addStyleName("action-originate");

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setMargin(true);
		setContent(mainLayout);
		
		HorizontalLayout selectorLayout = new HorizontalLayout();
		selectorLayout.setSizeFull();
		selectorLayout.setMargin(false);
		selectorLayout.setSpacing(true);
		selectorLayout.addStyleName("selectors");
		mainLayout.addComponent(selectorLayout);
		// The selector row takes all the height that the button row leaves over.
		mainLayout.setExpandRatio(selectorLayout, 1f);
		selectorLayout.addComponent(userExtensionSelectionPanel);
		selectorLayout.addComponent(destinationSelectionPanel);
		
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setWidth("100%");
		buttonLayout.addStyleName("buttons");
		mainLayout.addComponent(buttonLayout);
		
		cancelButton = new Button(rootUI.__(I18N_KEY_CANCEL_LABEL));
		buttonLayout.addComponent(cancelButton);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);
		// The cancel slot absorbs spare width and aligns right, which places both buttons at the
		// right edge.
		buttonLayout.setExpandRatio(cancelButton, 1f);
		cancelButton.addClickListener(new ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(ClickEvent event) {
				logger.debug("{}: Attempting to close Originate panel.", rootUI.hashCode());
				fireCancelListener();
			}
		});
		
		callButton = new Button(rootUI.__(I18N_KEY_CALL_LABEL));
		buttonLayout.addComponent(callButton);
		buttonLayout.setComponentAlignment(callButton, Alignment.BOTTOM_RIGHT);
		callButton.addClickListener(new ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(ClickEvent event) {
				presenter.call();
			}
		});
	}

	/**
	 * Public route for closing the panel; OriginatePresenter uses it after sending a call request.
	 */
	public void cancel() {
		fireCancelListener();
	}
	
	@Override
	public void handleAction(Action action, Object sender, Object target) {
		if (action instanceof ShortcutAction) {
			ShortcutAction sa = (ShortcutAction) action;
			if (sa.getKeyCode() == KeyCode.ENTER) {
				presenter.call();
				return;
			} else if (sa.getKeyCode() == KeyCode.ESCAPE) {
				fireCancelListener();
				return;
			}
		}
	}

	@Override
	public void focus() {
		// Replaces the default focus handling: the presenter selects the default extension and
		// focuses the destination field instead.
		presenter.receivedFocus();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Called for both showing and hiding; the presenter reselects the default extension either
		// way.
		presenter.visibilityChanged(visible);
	}

	@Override
	public void setPresenter(OriginatePresenter presenter) {
		this.presenter = presenter;
	}
}
