package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatSessionEvent;

/**
 * <p>
 * This class is an event that encapsulates a chat session event with a a user
 * is occuring. This class provides the thread id and destination id.
 * </p>
 * 
 * 
 */
public class ChatSessionEventImpl extends ChatDriverEventImpl implements
		ChatSessionEvent {

	private static final long serialVersionUID = -3124329130141972484L;

	/**
	 * Both ids are fixed at construction and shared by message, state, start and end events.
	 */
	private final String threadId;
	private final String destinationId;

	/**
	 * Base ctor.
	 * 
	 * @param threadId
	 * @param destinationId
	 */
	public ChatSessionEventImpl(final String threadId,
			final String destinationId) {
		super();
		this.threadId = threadId;
		// Null ids are stored as given; no check is made that they name an existing session.
		this.destinationId = destinationId;
	}

	/**
	 * Returns the chat thread id for the current chat session.
	 * 
	 * @return the chat thread id for the current chat session
	 */
	public String getThreadId() {
		return threadId;
	}

	/**
	 * Returns the destination id for the chat session event.
	 * 
	 * @return the destination id for the chat session event
	 */
	public String getDestinationId() {
		return destinationId;
	}

}
