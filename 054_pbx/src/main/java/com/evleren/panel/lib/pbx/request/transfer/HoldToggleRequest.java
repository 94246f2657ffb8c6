/*
 * A TransferRequest subtype with no extra fields. The user and call segment go unchanged to
 * TransferRequest, which keeps the segment's id.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class HoldToggleRequest extends TransferRequest {

	private static final long serialVersionUID = 1L;
	
	/*
	 * Constructors
	 */
	public HoldToggleRequest() {
		super();
	}	
	public HoldToggleRequest(User user, CallSegment callSegment) {
		super(user, callSegment);
	}
	
}
