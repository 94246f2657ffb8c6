/*
 * Creates a "hangup" event for one call segment, whose fields are filled in by its parent class.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;

public class HangupEvent extends CallSegmentEvent {
	private static final long serialVersionUID = 4620132864949578950L;

	public HangupEvent(String coreServerId, CallSegment callSegment) {
		super("hangup", coreServerId, callSegment);
	}
}
