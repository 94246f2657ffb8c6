/*
 * Shows a chat message's body as a label carrying the "chat-notification-view" style name.
 */
package com.evleren.panel.client.chat.notification;

import com.vaadin.ui.Label;
import com.evleren.panel.lib.chat.model.ChatMessage;

public class NewChatNotificationView extends Label {
	private static final long serialVersionUID = 1L;

	public NewChatNotificationView(final ChatMessage chatMessage) {
		this.addStyleName("chat-notification-view");
		this.setValue(chatMessage.getBody());

	}
}
