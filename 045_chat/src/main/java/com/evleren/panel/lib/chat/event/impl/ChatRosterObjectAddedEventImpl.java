package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatRosterObjectAddedEvent;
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
public class ChatRosterObjectAddedEventImpl extends ChatRosterEventImpl
		implements ChatRosterObjectAddedEvent {

	private static final long serialVersionUID = -691343222190466519L;

	private final ChatRosterItem chatRosterItem;

	/**
	 * Base ctor.
	 * 
	 * @param chatUserId
	 * @param chatRosterItem
	 */
	public ChatRosterObjectAddedEventImpl(final String chatUserId,
			final ChatRosterItem chatRosterItem) {
		super(chatUserId);
		// The item is held by reference, not copied, so later changes to it show through this
		// event. Nothing checks that it belongs to chatUserId.
		this.chatRosterItem = chatRosterItem;
	}

	/**
	 * Returns the Chat Roster Item for the added roster.
	 * 
	 * @return the Chat Roster Item for the added roster
	 */
	public ChatRosterItem getChatRosterItem() {
		return chatRosterItem;
	}

}
