package com.evleren.panel.lib.pbx.request.confroom;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * Permission reply for muting in a conference room, built empty, from an allowed flag or from an
 * exception, each passed to PermissibleReply.
 */
public class ConferenceRoomMuteReply extends PermissibleReply {
	private static final long serialVersionUID = 1L;

	public ConferenceRoomMuteReply() {
		super();
	}

	public ConferenceRoomMuteReply(boolean allowed) {
		super(allowed);
	}

	public ConferenceRoomMuteReply(Exception exception) {
		super(exception);
	}

}
