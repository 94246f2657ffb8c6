package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatRosterDisplayNameEvent;

/**
 * <p>
 * This event provides information when a Chat User's display name changes
 * </p>
 * 
 * 
 */
public class ChatRosterDisplayNameEventImpl extends ChatRosterEventImpl
		implements ChatRosterDisplayNameEvent {

	private static final long serialVersionUID = 6615201335292311577L;

	private final String displayName;

	/**
	 * Base ctor.
	 * 
	 * @param chatUserId
	 * @param displayName
	 */
	public ChatRosterDisplayNameEventImpl(final String chatUserId,
			final String displayName) {
		super(chatUserId);
		// The new name is stored as given; null or an empty string is not rejected here, and the
		// old name is not kept.
		this.displayName = displayName;
	}

	/**
	 * Returns the new chat user display name.
	 * 
	 * @return the new chat user display name
	 */
	public String getDisplayName() {
		return displayName;
	}
}
