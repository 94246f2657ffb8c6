package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This class is an event that encapsulates when roster has been removed from the
 * current chat session.
 * </p>
 * 
 * 
 */
public interface ChatRosterRemovedEvent extends ChatRosterEvent {
	
	
}
