package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatUserIdEvent;

/**
 * <p>
 * This class is an event that encapsulates an id on the user's chat
 * information.
 * </p>
 * 
 * 
 */
public class ChatUserIdEventImpl extends ChatDriverEventImpl implements
		ChatUserIdEvent {

	private static final long serialVersionUID = -8513226743804614462L;

	/**
	 * This is not a ChatRosterEvent, so an instanceof check for roster events does not match it
	 * despite the same id field.
	 */
	private final String chatUserId;

	/**
	 * Base ctor.
	 * 
	 * @param chatUserId
	 */
	public ChatUserIdEventImpl(final String chatUserId) {
		super();
		this.chatUserId = chatUserId;
	}

	/**
	 * Returns the Chat User ID.
	 * 
	 * @return the Chat User ID
	 */
	public String getChatUserId() {
		return chatUserId;
	}

}
