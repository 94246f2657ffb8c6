/*
 * A request naming a call segment and a destination queue, both as ids taken from the model
 * objects in the constructor. toString prints both ids.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Queue;

/**
 * TransferToQueueRequest
 */
public class TransferToQueueRequest extends TransferRequest {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private String destinationQueueId;
	
	/*
	 * Constructors
	 */
	public TransferToQueueRequest() {
		super();
	}	
	public TransferToQueueRequest(User user, CallSegment callSegment,Queue destinationQueue) {
		super(user, callSegment);
		
		// A null destinationQueue throws NullPointerException here. The parent has already
		// dereferenced callSegment.
		this.destinationQueueId=destinationQueue.getId();
	}
	
	/*
	 * Getters
	 */
	public String getDestinationQueueId() {
		return destinationQueueId;
	}
	
	@Override
	public String toString() {
		return "TransferToQueueRequest [destinationQueue="+destinationQueueId+", callSegment="+callSegmentId+"]";
	}
}
