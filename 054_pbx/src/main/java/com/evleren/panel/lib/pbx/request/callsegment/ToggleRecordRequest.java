/*
 * Call-segment request that adds no fields; its class alone marks it as a record toggle, and the
 * segment id comes from CallSegmentRequest.
 */
package com.evleren.panel.lib.pbx.request.callsegment;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class ToggleRecordRequest extends CallSegmentRequest {
	private static final long serialVersionUID = 1L;

	public ToggleRecordRequest() {
		super();
	}

	public ToggleRecordRequest(User user, CallSegment callSegment) {
		super(user, callSegment);
	}

}
