/*
 * Asks to originate a call from a source extension that barges into an existing call segment. The
 * segment is held by id only, next to the inherited source extension id.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;

public class BargeOriginateRequest extends OriginateRequest {
	private static final long serialVersionUID = 1L;
	
	private String callSegmentId;
	
	public BargeOriginateRequest() {
		super();
	}

	public BargeOriginateRequest(User user, Extension sourceExtension,
			CallSegment callSegment) {
		super(user, sourceExtension);
		// A null call segment throws NullPointerException here; setCallSegment later replaces the
		// stored id with another segment's id.
		this.callSegmentId = callSegment.getId();
	}

	public String getCallSegmentId() {
		return callSegmentId;
	}

	public void setCallSegment(CallSegment callSegment) {
		this.callSegmentId = callSegment.getId();
	}
}
