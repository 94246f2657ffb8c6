package com.evleren.panel.lib.pbx.request.confroom;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Permission-checked request that names a conference room by id only, for the room, segment and
 * creation requests built on it.
 */
public class ConferenceRoomRequest extends PermissibleRequest {
	private static final long serialVersionUID = 1L;
	private String conferenceRoomId;

	public ConferenceRoomRequest() {
		super();
	}

	public ConferenceRoomRequest(User user, ConferenceRoom conferenceRoom) {
		super(user);
		// A null room is accepted and leaves the id null; UserConferenceCreateRequest relies on
		// this when it passes null.
		if (conferenceRoom != null) {
			this.conferenceRoomId = conferenceRoom.getId();
		}
	}

	/**
	 * Returns the stored id string, not a ConferenceRoom object.
	 */
	public String getConferenceRoom() {
		return conferenceRoomId;
	}

	/**
	 * Unlike the constructor, this setter has no null check, so a null room throws
	 * NullPointerException.
	 */
	public void setConferenceRoom(ConferenceRoom conferenceRoom) {
		this.conferenceRoomId = conferenceRoom.getId();
	}
}
