/*
 * Conference room request that also names one call segment by id, so it carries two ids: the room
 * id from the parent and the segment id here.
 */
package com.evleren.panel.lib.pbx.request.confroom;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

public class ConferenceRoomCallSegmentRequest extends ConferenceRoomRequest {
	private static final long serialVersionUID = 1L;
	private String callSegmentId;

	public ConferenceRoomCallSegmentRequest() {
		super();
	}

	public ConferenceRoomCallSegmentRequest(User user, ConferenceRoom conferenceRoom, CallSegment callSegment) {
		super(user, conferenceRoom);

		// Unlike the parent, which accepts a null room, a null callSegment throws
		// NullPointerException here.
		callSegmentId = callSegment.getId();
	}

	public String getCallSegmentId() {
		return callSegmentId;
	}

	/**
	 * Takes the segment object but keeps only its id; a null argument throws.
	 */
	public void setCallSegment(CallSegment callSegment) {
		this.callSegmentId = callSegment.getId();
	}

}
