/*
 * A narrow variant of the chat session row that keeps only the base icon and lets it take the
 * spare width.
 */
package com.evleren.panel.client.chat.account.ui;

import com.vaadin.shared.ui.MarginInfo;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.chat.account.ChatSessionAccount;
import com.evleren.panel.lib.chat.model.ChatSession;

public class CompactMeChatSessionView extends MyStreamChatSessionView {

	private static final long serialVersionUID = 1L;


	public CompactMeChatSessionView(final ClientRootUI app, final ChatSession chatSession,
			final ChatSessionAccount account, final UserAccountListener listener) {
		super(app, chatSession, account, listener);

		setExpandRatio(chatIcon, 1.0f);
		// MarginInfo runs top, right, bottom, left, so only a left margin remains, replacing the
		// base view's setMargin(false).
		setMargin(new MarginInfo(false, false, false, true));

		addStyleName("chat-account-compact");
	}
}
