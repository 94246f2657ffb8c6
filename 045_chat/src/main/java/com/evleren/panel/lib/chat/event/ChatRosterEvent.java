package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This Chat Roster based event provides implementation should already have an
 * active Chat Session.
 * </p>
 * 
 * 
 */
public interface ChatRosterEvent extends ChatDriverEvent {

	/**
	 * Returns the Chat User Id.
	 * 
	 * @return the the Chat User Id
	 */
	String getChatUserId();
}
