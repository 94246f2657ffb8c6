package com.evleren.panel.lib.chat.event;

import com.evleren.panel.lib.chat.model.ChatRosterItem;

/**
 * <p>
 * This class is an event that encapsulates a chat roster presence event for a
 * user on a current chat session. Events of this typeholds information on the
 * availability, presence type, status, note, and the return time.
 * </p>
 * 
 * 
 */
public interface ChatRosterPresenceEvent extends ChatRosterEvent {

	/**
	 * Returns the Chat Availability.
	 * 
	 * @return the Chat Availability
	 */
	ChatRosterItem.AvailabilityType getAvailabilityType();

	/**
	 * The Chat Presence Type.
	 * 
	 * @return the Chat Presence Type
	 */
	ChatRosterItem.PresenceType getPresenceType();

	/**
	 * The Chat Status.
	 * 
	 * @return the Chat Status
	 */
	String getStatus();

	/**
	 * Returns the note.
	 * 
	 * @return the note
	 */
	String getNote();

	/**
	 * Return the return time for a transition back to the busy state.
	 * 
	 * @return the return time for a transition back to the busy state.
	 */
	long getReturnTime();
}
