/*
 * Holds request data only: ConferenceRoomCallSegmentRequest keeps the user, room and member's call
 * segment, and this class adds the mute flag. The no-argument constructor leaves mute false, so
 * such a request asks to unmute.
 */
package com.evleren.panel.lib.pbx.request.confroom;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Mutes (mute true) or unmutes one member of a conference room.
 */
public class ConferenceRoomMuteRequest extends ConferenceRoomCallSegmentRequest {

	private static final long serialVersionUID = 1L;

	private boolean mute;

	public ConferenceRoomMuteRequest() {
		super();
	}

	public ConferenceRoomMuteRequest(User user, ConferenceRoom conferenceRoom, CallSegment callSegment, boolean mute) {
		super(user, conferenceRoom, callSegment);
		this.mute = mute;
	}

	public boolean isMute() {
		return mute;
	}
}
