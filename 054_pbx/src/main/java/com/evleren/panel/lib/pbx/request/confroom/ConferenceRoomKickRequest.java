package com.evleren.panel.lib.pbx.request.confroom;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Room-plus-segment request that adds nothing to ConferenceRoomCallSegmentRequest; both ids come
 * from the parent constructor, so a null callSegment throws there rather than here.
 */
public class ConferenceRoomKickRequest extends ConferenceRoomCallSegmentRequest {
	private static final long serialVersionUID = 1L;

	public ConferenceRoomKickRequest() {
		super();
	}

	public ConferenceRoomKickRequest(User user, ConferenceRoom conferenceRoom, CallSegment callSegment) {
		super(user, conferenceRoom, callSegment);
	}
}
