package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This class is an event that encapsulates when a chat session with a a user
 * had started.
 * </p>
 * 
 * 
 */
public interface ChatSessionStartedEvent extends ChatSessionEvent {
	
	/**
	 * Returns the timestamp of the session start.
	 * 
	 * @return the message timestamp
	 */
	long getTimeStamp();
}
