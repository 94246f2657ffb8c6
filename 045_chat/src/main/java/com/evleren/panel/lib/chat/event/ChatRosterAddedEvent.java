package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This class is an event that encapsulates when a roster has been added to the
 * current chat session.
 * </p>
 * 
 * 
 */
public interface ChatRosterAddedEvent extends ChatRosterEvent {

	
}
