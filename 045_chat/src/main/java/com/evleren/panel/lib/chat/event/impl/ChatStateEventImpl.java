package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatStateEvent;
import com.evleren.panel.lib.chat.model.ChatSession;

/**
 * <p>
 * This class is an event that encapsulates a chat state event with a a user is
 * occuring.
 * </p>
 * 
 * 
 */
public class ChatStateEventImpl extends ChatSessionEventImpl implements
		ChatStateEvent {

	private static final long serialVersionUID = 6308969165153202155L;

	private final ChatSession.ChatState chatState;

	/**
	 * Base ctor
	 * 
	 * @param threadId
	 * @param destinationId
	 * @param chatState
	 */
	public ChatStateEventImpl(final String threadId,
			final String destinationId, final ChatSession.ChatState chatState) {
		super(threadId, destinationId);
		// The state is stored as given, null included; the thread and destination ids come from
		// ChatSessionEventImpl.
		this.chatState = chatState;
	}

	/**
	 * Returns the state of the chat.
	 * 
	 * @return the state of the chat
	 */
	public ChatSession.ChatState getChatState() {
		return chatState;
	}

}
