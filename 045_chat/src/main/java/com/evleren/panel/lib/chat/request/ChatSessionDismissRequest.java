package com.evleren.panel.lib.chat.request;

import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;

public class ChatSessionDismissRequest
extends Request
{
	private static final long serialVersionUID = 1L;

	private String dismissingUserId;

	private String chatSessionId;

	public ChatSessionDismissRequest()
	{
	}

	/**
	 * Both arguments are dereferenced here, so passing null for either throws
	 * NullPointerException.
	 */
	public ChatSessionDismissRequest(User dismissingUser, ChatSession chatSession)
	{
		this.dismissingUserId = dismissingUser.getId();
		this.chatSessionId = chatSession.getId();
	}

	public String getChatSessionId()
	{
		return chatSessionId;
	}

	public String getDismissingUserId()
	{
		return dismissingUserId;
	}
}
