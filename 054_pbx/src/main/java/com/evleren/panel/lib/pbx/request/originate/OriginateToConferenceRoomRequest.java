/*
 * Asks to originate a call from a source extension into a conference room, holding both ends by
 * id. There is no setter, so the destination is fixed once constructed.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Extension;

public class OriginateToConferenceRoomRequest extends OriginateRequest {

	private static final long serialVersionUID = 1L;

	private String destinationConferenceRoomId;

	public OriginateToConferenceRoomRequest() {
		super();
	}

	public OriginateToConferenceRoomRequest(User user, Extension sourceExtension,
			ConferenceRoom destinationConferenceRoom) {
		super(user, sourceExtension);
		this.destinationConferenceRoomId = destinationConferenceRoom.getId();
	}

	public String getDestinationConferenceRoomId() {
		return destinationConferenceRoomId;
	}

	/**
	 * Prints ids, not objects, under the labels shown; for example, room id "3" and source id "7"
	 * give "OriginateToConferenceRoomRequest [destinationConferenceRoom=3, sourceExtension=7]".
	 */
	@Override
	public String toString() {
		return "OriginateToConferenceRoomRequest [destinationConferenceRoom=" + destinationConferenceRoomId
				+ ", sourceExtension=" + sourceExtensionId + "]";
	}
}
