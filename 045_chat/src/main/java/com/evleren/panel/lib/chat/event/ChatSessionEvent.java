package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This class is an event that encapsulates a chat session event with a a user
 * is occuring. This interface provides the thread id and destination id.
 * </p>
 * 
 * 
 */
public interface ChatSessionEvent extends ChatDriverEvent {
	
	/**
	 * Returns the chat thread id for the current chat session.
	 * 
	 * @return the chat thread id for the current chat session
	 */
	String getThreadId();

	/**
	 * Returns the destination id for the chat session event.
	 * 
	 * @return the destination id for the chat session event
	 */
	String getDestinationId();
}
