package com.evleren.panel.lib.pbx.request.confroom;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * Permission reply for removing a participant from a conference room, built empty, from an allowed
 * flag or from an exception.
 */
public class ConferenceRoomKickReply extends PermissibleReply {
	private static final long serialVersionUID = 1L;

	public ConferenceRoomKickReply() {
		super();
	}

	public ConferenceRoomKickReply(boolean allowed) {
		super(allowed);
	}

	public ConferenceRoomKickReply(Exception exception) {
		super(exception);
	}

}
