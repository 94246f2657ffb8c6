/*
 * Provides a small icon button that asks the core server to start a chat between the current user
 * and the user given at construction. buildComponent registers this action as the button's click
 * listener, so buttonClick runs on every click. buttonClick builds a ChatSessionStartRequest and
 * sends it over the app's request connection to a destination named after the current core server.
 * It then rethrows any exception carried in the reply and passes the reply to the app's permission
 * check. Every failure along this path is logged and shown in an error dialog.
 */
package com.evleren.panel.client.chat.account.user.action;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.chat.FactoriedChatClientSession;
import com.evleren.panel.client.user.action.UserActionComponent;
import com.evleren.panel.lib.chat.request.ChatSessionStartRequest;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleReply;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User Detail.FW Controls: Create chat session with selected User.
 */
public class UserChatAction extends UserActionComponent implements
		Button.ClickListener {
	private static final long serialVersionUID = 1L;
	/**
	 * This is a lookup key for the app's language table, not the displayed text.
	 */
	private static final String CHAT_DESCRIPTION_LABEL = "com_evleren_panel_client_chat_account_user_action_UserChatAction_ChatDescriptionLabel";

	private static final Logger logger = LoggerFactory
			.getLogger(UserChatAction.class);

	private ClientRootUI app;
	private final FactoriedChatClientSession session;
	private final User user;

	public UserChatAction(final FactoriedChatClientSession session,
			final User user) {
		this.session = session;
		// The app is taken from the session once at construction, and buttonClick uses this stored
		// app to send the request and to report errors.
		this.app = session.getApp();
		this.user = user;
	}

	public Component buildComponent() {
		final Button button = new Button();
		button.setDescription(this.app.getLanguage().get(
				CHAT_DESCRIPTION_LABEL));
		button.setWidth("16px");
		button.setHeight("16px");
		button.addStyleName("action");
		button.setIcon(new ThemeResource("images/chat.png"));
		button.addClickListener(this);
		return button;
	}

	public int getSortOrder() {
		return 70;
	}

	public void buttonClick(final Button.ClickEvent event) {
		try {
			final ChatSessionStartRequest request = new ChatSessionStartRequest(
					this.session.getApp().getCurrentUser(), this.user);
			// The destination is suffixed with the current core server id. For example, id 3 gives
			// "com.evleren.panel.server.core.chat.request-3".
			final Reply reply = this.app.getCommunicationManager()
					.getRequestConnection()
					.send(new StringBuilder(
							"com.evleren.panel.server.core.chat.request-")
							.append(this.session.getApp()
									.getCurrentCoreServer().getId()).toString(),
							request);
			// A failure can come back inside the reply rather than being thrown; rethrowing it
			// sends it to the catch below, so it is reported like a send failure.
			if (reply.getException() != null) {
				throw reply.getException();
			}
			// The cast through Object compiles whatever the relation between the two types; a
			// reply that is not a PermissibleReply throws ClassCastException, which the catch
			// below reports.
			this.app.checkPermissibleReply((PermissibleReply) (Object) reply);

		} catch (final Exception e) {
			logger.error("Failed to start chat session", e);
			this.app.openErrorDialog("Failed to start chat session", e);
		}
	}
}
