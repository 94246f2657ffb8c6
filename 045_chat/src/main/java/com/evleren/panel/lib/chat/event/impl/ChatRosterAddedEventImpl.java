package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatRosterAddedEvent;

/**
 * <p>
 * This class is an event that encapsulates when a roster has been added to the
 * current chat session.
 * </p>
 * 
 * 
 */
public class ChatRosterAddedEventImpl extends ChatRosterEventImpl implements
		ChatRosterAddedEvent {

	private static final long serialVersionUID = 5814946942991718458L;

	/**
	 * Base ctor.
	 * 
	 * @param chatUserId
	 */
	public ChatRosterAddedEventImpl(final String chatUserId) {
		// Carries only the user id; ChatRosterObjectAddedEventImpl is the variant that also
		// carries the roster item.
		super(chatUserId);
	}

}
