package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.BargerCallSegment;
import com.evleren.panel.lib.pbx.model.CallSegment;

/**
 * Sets how a barging user talks into the call: muted, to the agent only, or to both parties.
 */
public class SetBargeTalkTypeRequest extends TransferRequest {
	private static final long serialVersionUID = 1L;

	private BargerCallSegment.Type type;

	public SetBargeTalkTypeRequest() {
		super();
	}

	public SetBargeTalkTypeRequest(User user, CallSegment callSegment, BargerCallSegment.Type type) {
		super(user, callSegment);
		this.type = type;
	}

	public BargerCallSegment.Type getType() {
		return type;
	}
}
