package com.evleren.panel.lib.chat.event;

import com.evleren.panel.lib.chat.model.ChatSession;

/**
 * <p>
 * This class is an event that encapsulates a chat state event with a a user is
 * occuring.
 * </p>
 * 
 * 
 */
public interface ChatStateEvent extends ChatSessionEvent {
	
	/**
	 * Returns the state of the chat.
	 * 
	 * @return the state of the chat
	 */
	ChatSession.ChatState getChatState();
}
