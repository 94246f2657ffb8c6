/*
 * Creates a "dialBegin" event for a core server from source and destination call segments, which
 * its parent class flattens into properties.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;

public class DialBeginEvent extends DstCallSegmentEvent {
	private static final long serialVersionUID = -370493557556165861L;

	public DialBeginEvent(String coreServerId, CallSegment srcCallSegment, CallSegment destCallSegment) {
		super("dialBegin", coreServerId, srcCallSegment, destCallSegment);
	}
}
