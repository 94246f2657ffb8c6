package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * This event provides information when a Chat User's display name changes
 * </p>
 * 
 * 
 */
public interface ChatRosterDisplayNameEvent extends ChatRosterEvent {

	/**
	 * Returns the new chat user display name.
	 * 
	 * @return the new chat user display name
	 */
	String getDisplayName();
}
