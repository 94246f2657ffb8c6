package com.evleren.panel.lib.chat.request;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;

public class ChatSessionStartRequest
extends PermissibleRequest
{
	private static final long serialVersionUID = -400976329076369398L;

	private String destinationUserId;

	public ChatSessionStartRequest()
	{
	}

	public ChatSessionStartRequest(User sourceUser, User destinationUser)
	{
		super(sourceUser);

		// A null destinationUser throws NullPointerException here.
		this.destinationUserId = destinationUser.getId();
	}

	public String getDestinationUserId()
	{
		return destinationUserId;
	}
}
