package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This class is an event that encapsulates when a chat session with a a user
 * had ended.
 * </p>
 * 
 * 
 */
public interface ChatSessionEndedEvent extends ChatSessionEvent {
	
	
}
