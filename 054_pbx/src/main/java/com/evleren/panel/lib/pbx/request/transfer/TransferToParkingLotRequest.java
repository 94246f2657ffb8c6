/*
 * A request naming a call segment and a destination parking lot by id. The constructor extracts
 * both ids from the model objects, the getter exposes the lot id, and toString prints both ids.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ParkingLot;

/**
 * TransferToParkingLotRequest
 */
public class TransferToParkingLotRequest extends TransferRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private String destinationParkingLotId;
	
	/*
	 * Constructors
	 */
	public TransferToParkingLotRequest() {
		super();
	}	
	public TransferToParkingLotRequest(User user, CallSegment callSegment,ParkingLot destinationParkingLot) {
		super(user, callSegment);
		
		// destinationParkingLot must be non-null, because its getId() is called right after the
		// parent reads the segment's id.
		this.destinationParkingLotId=destinationParkingLot.getId();
	}
	
	/**
	 * Getters
	 * 
	 * @return destination id
	 */
	public String getDestinationParkingLotId() {
		return destinationParkingLotId;
	}
	
	/**
	 * Output holds ids only, in the form "TransferToParkingLotRequest [destinationParkingLot=<id>,
	 * callSegment=<id>]".
	 */
	@Override
	public String toString() {
		return "TransferToParkingLotRequest [destinationParkingLot="+destinationParkingLotId+", callSegment="+callSegmentId+"]";
	}
}
