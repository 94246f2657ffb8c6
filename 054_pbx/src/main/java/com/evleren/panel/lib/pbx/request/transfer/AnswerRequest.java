/*
 * A TransferRequest subtype that adds no fields. Its constructors pass the user and call segment
 * straight to TransferRequest, so it carries only what the parent keeps.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class AnswerRequest extends TransferRequest {

	private static final long serialVersionUID = 1L;

	
	/*
	 * Constructors
	 */
	public AnswerRequest() {
		super();
	}	
	public AnswerRequest(User user, CallSegment callSegment) {
		super(user, callSegment);
	}
	
}
