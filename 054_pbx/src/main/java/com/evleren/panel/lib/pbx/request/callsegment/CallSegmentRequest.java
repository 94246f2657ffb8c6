/*
 * Permission-checked request that names one call segment by its id alone; the segment object is
 * not kept.
 */
package com.evleren.panel.lib.pbx.request.callsegment;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class CallSegmentRequest extends PermissibleRequest {
	private static final long serialVersionUID = 1L;
	private String callSegmentId;

	/**
	 * Leaves callSegmentId null, and no setter exists to fill it afterwards.
	 */
	public CallSegmentRequest() {
		super();
	}

	public CallSegmentRequest(User user, CallSegment callSegment) {
		super(user);
		// A null callSegment throws NullPointerException here.
		this.callSegmentId = callSegment.getId();
	}

	public String getCallSegmentId() {
		return callSegmentId;
	}
	
}
