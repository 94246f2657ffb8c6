/*
 * Asks to originate a call from a source extension into a parking lot, holding both ends by id.
 * There is no setter for the destination.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ParkingLot;

public class OriginateToParkingLotRequest extends OriginateRequest {

	private static final long serialVersionUID = 1L;

	private String destinationParkingLotId;

	public OriginateToParkingLotRequest() {
		super();
	}

	public OriginateToParkingLotRequest(User user, Extension sourceExtension,
			ParkingLot destinationParkingLot) {
		super(user, sourceExtension);
		// A null parking lot throws NullPointerException before the request is built.
		this.destinationParkingLotId = destinationParkingLot.getId();
	}

	public String getDestinationParkingLotId() {
		return destinationParkingLotId;
	}

	/**
	 * Prints the parking lot id first, then the source id, for example
	 * "OriginateToParkingLotRequest [destinationParkingLot=2, sourceExtension=7]".
	 */
	@Override
	public String toString() {
		return "OriginateToParkingLotRequest [destinationParkingLot=" + destinationParkingLotId + ", sourceExtension="
				+ sourceExtensionId + "]";
	}
}
