package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This class is an event that encapsulates information about a incoming chat
 * message.
 * </p>
 * 
 * 
 */
public interface ChatMessageEvent extends ChatSessionEvent {
	
	/**
	 * Returns the source user id for the message.
	 * 
	 * @return the user id for the message source
	 */
	String getSourceId();

	/**
	 * Returns the timestamp of the message.
	 * 
	 * @return the message timestamp
	 */
	long getTimestamp();

	/**
	 * Returns the chat message body text .
	 * 
	 * @return the chat message body text
	 */
	String getBody();

	/**
	 * Returns if the message is an error message.
	 * 
	 * @return true if the message is flagged as an error
	 */
	boolean isError();
}
