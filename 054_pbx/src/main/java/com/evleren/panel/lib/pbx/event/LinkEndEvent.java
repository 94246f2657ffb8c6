/*
 * Creates a "linkEnd" event with the same two numbered sets of call segment properties as the
 * "linkBegin" event.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;

public class LinkEndEvent extends RelationalCallSegmentEvent {
	private static final long serialVersionUID = 3177957105094931526L;

	public LinkEndEvent(String coreServerId, CallSegment callSegment1, CallSegment callSegment2) {
		super("linkEnd", coreServerId, callSegment1, callSegment2);
	}
}
