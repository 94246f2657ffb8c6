package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatRosterEvent;

/**
 * <p>
 * This Chat Roster based event provides implementation should already have an
 * active Chat Session.
 * </p>
 * 
 * 
 */
public class ChatRosterEventImpl extends ChatDriverEventImpl implements
		ChatRosterEvent {

	private static final long serialVersionUID = 1077153535391925484L;

	/**
	 * The one field shared by every roster event subclass; it is stored as given, including null.
	 */
	private final String chatUserId;

	/**
	 * Base ctor.
	 */
	public ChatRosterEventImpl(final String chatUserId) {
		super();
		this.chatUserId = chatUserId;
	}

	/**
	 * Returns the Chat User Id.
	 * 
	 * @return the the Chat User Id
	 */
	public String getChatUserId() {
		return chatUserId;
	}
	
}
