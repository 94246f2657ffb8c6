/*
 * A request holding a call segment id, a raw destination number string and an attended flag.
 * Unlike the id-based siblings, the destination is stored exactly as given rather than taken from
 * a model object.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;

/**
 * TransferToNumberRequest
 * 
 * Represents a request to transfer to the given destination number, either attended or not.
 */
public class TransferToNumberRequest extends TransferRequest {

	private static final long serialVersionUID = 1L;
	
	private String destinationNumber;
	/**
	 * Defaults to false, so the no-argument constructor yields an unattended request.
	 */
	private boolean attended = false;
	
	/*
	 * Constructors
	 */
	public TransferToNumberRequest() {
		super();
	}
	public TransferToNumberRequest(User user, CallSegment segment, String destinationNumber, boolean attended) {
		super(user, segment);
		
		// Stored without any check, so a null or empty number is kept as is. Only the segment is
		// dereferenced.
		this.destinationNumber = destinationNumber;
		this.attended = attended;
	}
	
	/*
	 * Getters
	 */
	public String getDestinationNumber() {
		return destinationNumber;
	}
	public boolean isAttended() {
		return attended;
	}

	@Override
	public String toString() {
		// Leaves out the attended flag. For example, number "100" on segment "s1" gives
		// "TransferToNumberRequest [destinationNumber=100, callSegment=s1]".
		return "TransferToNumberRequest [destinationNumber="+destinationNumber+", callSegment="+callSegmentId+"]";
	}
}
