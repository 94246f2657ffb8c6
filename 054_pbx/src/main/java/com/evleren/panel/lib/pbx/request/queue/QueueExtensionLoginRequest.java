package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;

/**
 * Request to log into a queue for an extension; similar to agent login
 * 
 * 
 */
public class QueueExtensionLoginRequest extends QueueRequest {

	/**
	 * The id of the extension to log in
	 */
	private String extensionId;

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueExtensionLoginRequest() {
		// extensionId stays null here.
		super();
	}

	/**
	 * Copies only extension.getId() at construction, so the Extension object is not carried; a
	 * null extension throws NullPointerException.
	 */
	public QueueExtensionLoginRequest(User user, Queue queue,
			Extension extension) {
		super(user, queue);
		this.extensionId = extension.getId();
	}

	/**
	 * @return the extension id
	 */
	public String getExtensionId() {
		return extensionId;
	}

}
