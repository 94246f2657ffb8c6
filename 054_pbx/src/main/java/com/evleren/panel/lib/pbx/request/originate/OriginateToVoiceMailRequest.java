/*
 * Asks to originate a call from a source extension to the voicemail of a destination extension,
 * both held by id.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;

public class OriginateToVoiceMailRequest extends OriginateRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * An extension id, not a voicemail id; setDestinationExtension can replace it after
	 * construction.
	 */
	private String destinationExtensionId;

	public OriginateToVoiceMailRequest() {
		super();
	}

	public OriginateToVoiceMailRequest(User user, Extension sourceExtension, Extension destinationExtension) {
		super(user, sourceExtension);
		this.destinationExtensionId = destinationExtension.getId();
	}

	/**
	 * No toString override here, so logging shows whatever the inherited version prints rather
	 * than the ids.
	 */
	public String getDestinationExtensionId() {
		return destinationExtensionId;
	}

	public void setDestinationExtension(Extension destinationExtension) {
		this.destinationExtensionId = destinationExtension.getId();
	}
}
