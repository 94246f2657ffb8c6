/*
 * A request naming a call segment and a destination conference room, both held only as id strings.
 * The constructor takes model objects and extracts their ids, and toString prints the two ids.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * TransferToConferenceRoomRequest
 */
public class TransferToConferenceRoomRequest extends TransferRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private String destinationConferenceRoomId;
	
	/*
	 * Constructors
	 */
	public TransferToConferenceRoomRequest() {
		super();
	}	
	public TransferToConferenceRoomRequest(User user, CallSegment callSegment,ConferenceRoom destinationConferenceRoom) {
		// The segment id is taken in the parent first, so both callSegment and
		// destinationConferenceRoom must be non-null or a NullPointerException is thrown.
		super(user, callSegment);
		
		this.destinationConferenceRoomId=destinationConferenceRoom.getId();
	}
	
	/**
	 * Getters
	 * 
	 * @return destination id
	 */
	public String getDestinationConferenceRoomId() {
		return destinationConferenceRoomId;
	}
	
	@Override
	public String toString() {
		// Prints ids only. For example, room "7" and segment "abc" give
		// "TransferToConferenceRoomRequest [destinationConferenceRoom=7, callSegment=abc]".
		return "TransferToConferenceRoomRequest [destinationConferenceRoom="+destinationConferenceRoomId+", callSegment="+callSegmentId+"]";
	}
}
