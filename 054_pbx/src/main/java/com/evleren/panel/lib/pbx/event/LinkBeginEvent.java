/*
 * Creates a "linkBegin" event relating two call segments; each segment's ids, caller ids, DIDs,
 * extensions and first users become numbered properties.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;

public class LinkBeginEvent extends RelationalCallSegmentEvent {
	private static final long serialVersionUID = 2332533227316559727L;

	public LinkBeginEvent(String coreServerId, CallSegment callSegment1, CallSegment callSegment2) {
		super("linkBegin", coreServerId, callSegment1, callSegment2);
	}
}
