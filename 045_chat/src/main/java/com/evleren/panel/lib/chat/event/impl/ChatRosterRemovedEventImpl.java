package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatRosterRemovedEvent;

/**
 * <p>
 * This class is an event that encapsulates when roster has been removed from the
 * current chat session.
 * </p>
 * 
 * 
 */
public class ChatRosterRemovedEventImpl extends ChatRosterEventImpl implements
		ChatRosterRemovedEvent {

	private static final long serialVersionUID = 1538590380106985623L;

	/**
	 * Base ctor.
	 * 
	 * @param chatUserId
	 */
	public ChatRosterRemovedEventImpl(final String chatUserId) {
		// Carries only the user id of the removed entry; no roster item is attached.
		super(chatUserId);
	}

}
