/*
 * Asks to originate a call from one extension to another, holding both as ids. Neither id can be
 * changed after construction.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;

public class OriginateToExtensionRequest extends OriginateRequest {

	private static final long serialVersionUID = 1L;

	private String destinationExtensionId;

	public OriginateToExtensionRequest() {
		super();
	}

	public OriginateToExtensionRequest(User user, Extension sourceExtension, Extension destinationExtension) {
		super(user, sourceExtension);
		this.destinationExtensionId = destinationExtension.getId();
	}

	public String getDestinationExtensionId() {
		return destinationExtensionId;
	}

	/**
	 * Lists the source id first and the destination id second, the reverse of the conference-room
	 * and queue requests. Both are ids, and either is null after the no-argument constructor.
	 */
	@Override
	public String toString() {
		return "OriginateToExtensionRequest [sourceExtension=" + sourceExtensionId + ", destinationExtenison="
				+ destinationExtensionId + "]";
	}
}
