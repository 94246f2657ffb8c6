package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatRosterPresenceEvent;
import com.evleren.panel.lib.chat.model.ChatRosterItem;

/**
 * <p>
 * This class is an event that encapsulates a chat roster presence event for a
 * user on a current chat session. Events of this typeholds information on the
 * availability, presence type, status, note, and the return time.
 * </p>
 * 
 * 
 */
public class ChatRosterPresenceEventImpl extends ChatRosterEventImpl implements
		ChatRosterPresenceEvent {

	private static final long serialVersionUID = -4684155568406642548L;

	/**
	 * Availability and presence type are separate values; nothing here requires any pairing
	 * between them.
	 */
	private final ChatRosterItem.AvailabilityType availabilityType;

	private final ChatRosterItem.PresenceType presenceType;

	private final String status;

	private final String note;

	/**
	 * Not final only because of the -1 initializer; the constructor always overwrites it, so -1 is
	 * seen only if a caller passes it.
	 */
	private long returnTime = -1;

	/**
	 * Base ctor.
	 * 
	 * @param chatUserId
	 * @param availabilityType
	 * @param presenceType
	 * @param status
	 * @param note
	 * @param returnTime
	 */
	public ChatRosterPresenceEventImpl(final String chatUserId,
			final ChatRosterItem.AvailabilityType availabilityType,
			final ChatRosterItem.PresenceType presenceType, final String status,
			final String note,
			final long returnTime) {
		super(chatUserId);
		this.availabilityType = availabilityType;
		this.presenceType = presenceType;
		this.status = status;
		this.note = note;
		// All values, including null enums, status and note, are stored unchecked; returnTime is
		// kept as given with no unit conversion.
		this.returnTime = returnTime;
	}

	/**
	 * Returns the Chat Availability.
	 * 
	 * @return the Chat Availability
	 */
	public ChatRosterItem.AvailabilityType getAvailabilityType() {
		return availabilityType;
	}

	/**
	 * The Chat Presence Type.
	 * 
	 * @return the Chat Presence Type
	 */
	public ChatRosterItem.PresenceType getPresenceType() {
		return presenceType;
	}

	/**
	 * The Chat Status.
	 * 
	 * @return the Chat Status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Returns the note.
	 * 
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * Return the return time for a transition back to the busy state.
	 * 
	 * @return the return time for a transition back to the busy state.
	 */
	public long getReturnTime() {
		return returnTime;
	}
}
