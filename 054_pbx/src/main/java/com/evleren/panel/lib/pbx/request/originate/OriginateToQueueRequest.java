/*
 * Asks to originate a call from a source extension into a queue, holding both ends by id. The
 * destination has no setter.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;

public class OriginateToQueueRequest extends OriginateRequest {

	private static final long serialVersionUID = 1L;

	private String destinationQueueId;

	public OriginateToQueueRequest() {
		super();
	}

	public OriginateToQueueRequest(User user, Extension sourceExtension, Queue destinationQueue) {
		super(user, sourceExtension);
		this.destinationQueueId = destinationQueue.getId();
	}

	public String getDestinationQueueId() {
		return destinationQueueId;
	}

	/**
	 * With queue id "5" and source id "7" this returns "OriginateToQueueRequest
	 * [destinationQueue=5, sourceExtension=7]".
	 */
	@Override
	public String toString() {
		return "OriginateToQueueRequest [destinationQueue=" + destinationQueueId + ", sourceExtension="
				+ sourceExtensionId + "]";
	}
}
