package com.evleren.panel.lib.chat.event;

import com.evleren.panel.lib.chat.model.ChatRosterItem;

/**
 * <p>
 * This class is an event that encapsulates when a roster has been added to the
 * current chat session. This Event includes a <code>ChatRosterItem</code>
 * plugged into the event.
 * </p>
 * 
 * 
 */
public interface ChatRosterObjectAddedEvent extends ChatRosterEvent {

	/**
	 * Returns the Chat Roster Item for the added roster.
	 * 
	 * @return the Chat Roster Item for the added roster
	 */
	ChatRosterItem getChatRosterItem();

}
