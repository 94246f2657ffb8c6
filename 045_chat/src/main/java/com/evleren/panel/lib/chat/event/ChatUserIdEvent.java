package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This class is an event that encapsulates an id on the user's chat
 * information.
 * </p>
 * 
 * 
 */
public interface ChatUserIdEvent extends ChatDriverEvent {
	
	/**
	 * Returns the Chat User ID.
	 * 
	 * @return the Chat User ID
	 */
	String getChatUserId();
}
