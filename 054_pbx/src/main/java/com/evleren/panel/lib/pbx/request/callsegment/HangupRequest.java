/*
 * Call-segment request that adds no fields of its own; only its class sets it apart from the other
 * CallSegmentRequest subtypes.
 */
package com.evleren.panel.lib.pbx.request.callsegment;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class HangupRequest extends CallSegmentRequest {
	private static final long serialVersionUID = 1L;

	public HangupRequest() {
		super();
	}

	public HangupRequest(User user, CallSegment callSegment) {
		super(user, callSegment);
	}
}
