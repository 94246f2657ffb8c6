/*
 * Base request for call actions. It adds to PermissibleRequest the id of the one call segment the
 * action targets, which subtypes set through the two-argument constructor and read in their
 * toString.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class TransferRequest extends PermissibleRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * Protected so that subtypes can print it directly in toString.
	 */
	protected String callSegmentId;
	
	/*
	 * Constructors
	 */
	public TransferRequest() {
		// Leaves callSegmentId null.
		super();
	}	
	public TransferRequest(User user, CallSegment callSegment) {
		super(user);
		
		// Keeps only the segment's id, not the object. A null callSegment throws
		// NullPointerException here, after the user has already gone to the parent.
		this.callSegmentId=callSegment.getId();
	}
	
	/*
	 * Getters 
	 */
	public String getCallSegmentId() {
		return callSegmentId;
	}
		
}
