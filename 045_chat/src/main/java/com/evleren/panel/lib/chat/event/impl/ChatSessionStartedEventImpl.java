package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatSessionStartedEvent;

/**
 * <p>
 * This class is an event that encapsulates when a chat session with a a user
 * had started.
 * </p>
 * 
 * 
 */
public class ChatSessionStartedEventImpl extends ChatSessionEventImpl
		implements ChatSessionStartedEvent {

	private static final long serialVersionUID = -4559098427127994765L;

	/**
	 * The -1 initializer is always replaced in the constructor, so the stored value is exactly the
	 * argument passed, even if negative.
	 */
	private long timeStamp = -1;

	/**
	 * Basic ctor.
	 * 
	 * @param threadId
	 *            the session thread id
	 * @param destinationId
	 *            the destination id for the chat session event
	 * @param timeStamp
	 *            the timestamp of the session start
	 */
	public ChatSessionStartedEventImpl(final String threadId,
			final String destinationId, final long timeStamp) {
		super(threadId, destinationId);
		this.timeStamp = timeStamp;
	}

	/**
	 * Returns the timestamp of the session start.
	 * 
	 * @return the message timestamp
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

}
