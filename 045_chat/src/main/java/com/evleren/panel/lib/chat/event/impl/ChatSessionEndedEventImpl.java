package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatSessionEndedEvent;

/**
 * <p>
 * This class is an event that encapsulates when a chat session with a a user
 * had ended.
 * </p>
 * 
 * 
 */
public class ChatSessionEndedEventImpl extends ChatSessionEventImpl implements
		ChatSessionEndedEvent {

	private static final long serialVersionUID = -2741769035207218679L;

	/**
	 * Basic ctor.
	 * 
	 * @param threadId
	 *            the session thread id
	 * @param destinationId
	 *            the destination id for the chat session event
	 */
	public ChatSessionEndedEventImpl(final String threadId,
			final String destinationId) {
		// Adds no fields, so this event is told apart from other session events only by its type.
		super(threadId, destinationId);
	}
}
