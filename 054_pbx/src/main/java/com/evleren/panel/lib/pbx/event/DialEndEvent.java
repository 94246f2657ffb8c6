/*
 * Creates a "dialEnd" event that carries the same source and destination fields as the "dialBegin"
 * event, differing only in its type string.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;

public class DialEndEvent extends DstCallSegmentEvent {
	private static final long serialVersionUID = -370493557556165861L;

	public DialEndEvent(String coreServerId, CallSegment srcCallSegment, CallSegment destCallSegment) {
		super("dialEnd", coreServerId, srcCallSegment, destCallSegment);
	}
}
