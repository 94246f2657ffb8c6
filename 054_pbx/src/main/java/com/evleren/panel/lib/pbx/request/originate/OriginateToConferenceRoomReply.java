/*
 * Reply to an originate-to-conference-room request. It only forwards each constructor's argument
 * to PermissibleReply: nothing, an allowed flag, or an exception.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class OriginateToConferenceRoomReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public OriginateToConferenceRoomReply() {
		super();
	}

	public OriginateToConferenceRoomReply(boolean allowed) {
		super(allowed);
	}

	public OriginateToConferenceRoomReply(Exception e) {
		super(e);
	}
}
