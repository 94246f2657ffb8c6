/*
 * Shows a chat session as a full-width row with the base view's icon, then the partner's display
 * name, then a close button that asks the server to dismiss the session. The name label is filled
 * whenever the base view refreshes the display name, which happens on attach and on each
 * destinationDisplayName change.
 */
package com.evleren.panel.client.chat.account.ui;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.chat.account.ChatSessionAccount;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.chat.request.ChatSessionDismissRequest;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.vaadin.request.UIRequest;

public class ExpandedMeChatSessionView extends MyStreamChatSessionView implements Button.ClickListener {

	private static final long serialVersionUID = -2629578370842758221L;

	private static final String CLOSE_BUTTON_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_ui_ExpandedMeChatSessionView_CloseButtonDescriptionLabel";


	private final Label nameLabel;
	private final ChatSession chatSession;


	public ExpandedMeChatSessionView(final ClientRootUI app, final ChatSession chatSession,
			final ChatSessionAccount account, final UserAccountListener listener) {
		super(app, chatSession, account, listener);

		this.chatSession = chatSession;

		// Undoes the spacing the base constructor turns on, so the icon, name and button sit next
		// to each other.
		setSpacing(false);

		nameLabel = new Label();
		nameLabel.setWidth("100%");
		nameLabel.setHeight("20px");
		nameLabel.addStyleName("account-name");
		addComponent(nameLabel);
		setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
		// Ratio 1 gives the name all the spare width, while the base icon and the 16px close
		// button keep their fixed sizes.
		setExpandRatio(nameLabel, 1.0f);

		final Button closeButton = new Button("\u00d7");
		closeButton.setWidth("16px");
		closeButton.setHeight("16px");
		closeButton.addStyleName("link");
		closeButton.setDescription(app.__(CLOSE_BUTTON_DESCRIPTION_LABEL));
		closeButton.addClickListener(this);
		closeButton.addStyleName("close-button");
		addComponent(closeButton);
		setComponentAlignment(closeButton, Alignment.MIDDLE_RIGHT);
	}


	@Override
	protected void updateDisplayName() {
		// The base call sets the icon's tooltip; this also puts the partner's name on the label
		// and gives the label the same tooltip text.
		super.updateDisplayName();

		app.access(new Runnable() {

			@Override
			public void run() {
				nameLabel.setValue(chatSession.getDestinationDisplayName());

				nameLabel.setDescription(app.__(TOOL_TIP_LABEL) + " " + chatSession.getDestinationDisplayName());
			}
		});
	}

	/**
	 * Clicking close sends a dismiss request for this session on behalf of the current user,
	 * asynchronously; no success notice is shown, and a failure shows the fixed error text.
	 */
	public void buttonClick(final Button.ClickEvent event) {
		final ChatSessionDismissRequest request = new ChatSessionDismissRequest(app.getCurrentUser(), chatSession);
		
		app.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
			
			public boolean notifyOnSuccess() {
				return false;
			}
			
			public String getSuccessMessage() {
				return null;
			}
			
			// Uses the same id format as the start request in the user chat action, built from the
			// current core server's id and the user's configuration id.
			public String getRequestId() {
				return "com.evleren.panel.server.core.chat.request-" + app.getCurrentCoreServer().getId() + "-" + app.getCurrentUser().getConfigurationId();
			}
			
			public Request getRequest() {
				return request;
			}
			
			public String getErrorMessage() {
				return "There was a problem closing your chat session";
			}
		});
	}
}
