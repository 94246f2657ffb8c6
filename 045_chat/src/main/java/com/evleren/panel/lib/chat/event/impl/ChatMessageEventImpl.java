package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatMessageEvent;

/**
 * <p>
 * This class is an event that encapsulates information about a incoming chat
 * message.
 * </p>
 * 
 * 
 */
public class ChatMessageEventImpl extends ChatSessionEventImpl implements ChatMessageEvent {

	private static final long serialVersionUID = 2341909895710812878L;

	private final String sourceId;
	private final long timestamp;
	private final String body;
	private final boolean error;

	/**
	 * Basic ctor.
	 * 
	 * @param threadId
	 *            the session thread id
	 * @param destinationId
	 *            the destination id for the message
	 * @param sourceId
	 *            the souce user id for the message
	 * @param timestamp
	 *            the message timestamp
	 * @param body
	 *            the message body text
	 * @param error
	 *            if the message is an error message.
	 */
	public ChatMessageEventImpl(final String threadId,
			final String destinationId, final String sourceId,
			final long timestamp, final String body, final boolean error) {
		// The thread and destination ids are kept by ChatSessionEventImpl; this class adds only
		// the message fields.
		super(threadId, destinationId);
		this.sourceId = sourceId;
		// The timestamp is stored as given, with no unit or range check.
		this.timestamp = timestamp;
		this.body = body;
		// The error flag is independent of the body, so an error message still carries whatever
		// body text was passed.
		this.error = error;
	}

	/**
	 * Returns the source user id for the message.
	 * 
	 * @return the user id for the message source
	 */
	public String getSourceId() {
		return sourceId;
	}

	/**
	 * Returns the timestamp of the message.
	 * 
	 * @return the message timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the chat message body text .
	 * 
	 * @return the chat message body text
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Returns if the message is an error message.
	 * 
	 * @return true if the message is flagged as an error
	 */
	public boolean isError() {
		return error;
	}
}
