/*
 * A request naming a call segment and the extension whose voicemail is the destination, both held
 * as ids. The destination can be replaced after construction through the setter, and toString is
 * not overridden here.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;

/**
 * TransferToVoiceMailRequest
 * 
 * Represents a request to transfer to the given destination Extension's VoiceMail.
 */
public class TransferToVoiceMailRequest extends TransferRequest {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null when the no-argument constructor is used, until setDestinationExtension is
	 * called.
	 */
	private String destinationExtensionId;
	
	/*
	 * Constructors
	 */
	public TransferToVoiceMailRequest() {
		super();
	}
	public TransferToVoiceMailRequest(User user, CallSegment segment, Extension destinationExtension) {
		super(user, segment);
		
		// A null destinationExtension throws NullPointerException, after the parent has read the
		// segment's id.
		this.destinationExtensionId = destinationExtension.getId();
	}
	
	/*
	 * Getters
	 */
	public String getDestinationExtensionId() {
		return destinationExtensionId;
	}
	
	
	/*
	 * Setters
	 */
	public void setDestinationExtension(Extension extension) {
		// Replaces any earlier destination id. A null extension throws NullPointerException and
		// leaves the old id in place.
		this.destinationExtensionId = extension.getId();
	}
	
}
