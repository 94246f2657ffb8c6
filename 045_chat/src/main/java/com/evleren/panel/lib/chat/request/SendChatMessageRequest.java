package com.evleren.panel.lib.chat.request;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;

public class SendChatMessageRequest
extends PermissibleRequest
{
	private static final long serialVersionUID = 6951771558449829287L;

	private String chatSessionId;

	private String body;

	public SendChatMessageRequest()
	{
	}

	/**
	 * Takes the session id as a string, so neither it nor the body is checked here.
	 */
	public SendChatMessageRequest(User sendingUser, String chatSessionId, String body)
	{
		super(sendingUser);

		this.chatSessionId = chatSessionId;
		this.body = body;
	}

	public String getChatSessionId()
	{
		return chatSessionId;
	}

	public String getBody()
	{
		return body;
	}
}
