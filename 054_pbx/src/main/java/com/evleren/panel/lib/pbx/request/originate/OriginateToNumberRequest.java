/*
 * Asks to originate a call from a source extension to a number given as a plain string, not to a
 * modelled object.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;

public class OriginateToNumberRequest extends OriginateRequest {
	private static final long serialVersionUID = 1L;

	private String destinationNumber;

	public OriginateToNumberRequest() {
		super();
	}

	public OriginateToNumberRequest(User user, Extension sourceExtension, String destinationNumber) {
		super(user, sourceExtension);
		// Stored exactly as given, with no checks, so null or empty strings pass through.
		this.destinationNumber = destinationNumber;
	}

	public String getDestinationNumber() {
		return destinationNumber;
	}

	/**
	 * With number "100" and source id "7" this returns "OriginateToNumberRequest
	 * [destinationNumber=100, sourceExtension=7]".
	 */
	@Override
	public String toString() {
		return "OriginateToNumberRequest [destinationNumber=" + destinationNumber + ", sourceExtension="
				+ sourceExtensionId + "]";
	}
}
