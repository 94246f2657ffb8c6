/*
 * Carries a request to set one user's chat state in a chat session, storing only the two ids and
 * the state.
 */
package com.evleren.panel.lib.chat.request;

import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.chat.model.ChatSession.ChatState;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;

public class ChatSessionChatStateSetRequest
extends Request
{
	private static final long serialVersionUID = 1L;

	private String chatSessionId;

	private String userId;

	private ChatState chatState;

	public ChatSessionChatStateSetRequest()
	{
	}

	/**
	 * Copies ids at construction, so a null session or user throws NullPointerException; a null
	 * state is stored as is.
	 */
	public ChatSessionChatStateSetRequest(ChatSession chatSession,
			User targetUser, ChatState chatState)
	{
		this.chatSessionId = chatSession.getId();
		this.userId = targetUser.getId();
		this.chatState = chatState;
	}

	public String getChatSessionId()
	{
		return chatSessionId;
	}

	public String getUserId()
	{
		return userId;
	}

	public ChatState getChatState()
	{
		return chatState;
	}
}
