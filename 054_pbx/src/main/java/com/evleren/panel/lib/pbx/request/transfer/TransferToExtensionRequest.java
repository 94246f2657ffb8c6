/*
 * A request holding a call segment id, a destination extension id and an attended flag. The
 * constructor reduces the model objects to ids, and toString reports only the two ids.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;

/**
 * TransferToExtensionRequest
 * 
 * A request to transfer a CallSegment to a destination extension
 */
public class TransferToExtensionRequest extends TransferRequest {

	private static final long serialVersionUID = 1L;

	private String destinationExtensionId;
	/**
	 * Defaults to false, so a request built with the no-argument constructor is unattended.
	 */
	private boolean attended = false;
	
	/*
	 * Constructors
	 */
	public TransferToExtensionRequest() {
		super();
	}
	public TransferToExtensionRequest(User user, CallSegment callSegment,Extension destinationExtension,boolean attended) {
		super(user, callSegment);
			
		// A null destinationExtension throws NullPointerException here, after the parent has
		// already read the segment's id.
		this.destinationExtensionId=destinationExtension.getId();
		this.attended=attended;
	}
	
	/*
	 * Getters
	 */
	public String getDestinationExtensionId() {
		return destinationExtensionId;
	}
	public boolean isAttended() {
		return attended;
	}
	
	@Override
	public String toString() {
		// Leaves out the attended flag, so two requests that differ only in that flag print alike.
		return "TransferToExtensionRequest [destinationExtension="+destinationExtensionId+", callSegment="+callSegmentId+"]";
	}
}
