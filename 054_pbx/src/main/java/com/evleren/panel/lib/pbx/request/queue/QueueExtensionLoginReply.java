package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * Reply to a queue login for an extension
 * 
 * 
 */
public class QueueExtensionLoginReply extends PermissibleReply {

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueExtensionLoginReply() {
		super();
	}

	/**
	 * The allow flag is handed unchanged to PermissibleReply.
	 */
	public QueueExtensionLoginReply(boolean allow) {
		super(allow);
	}

	/**
	 * For a failed login; the exception goes to PermissibleReply instead of an allow flag.
	 */
	public QueueExtensionLoginReply(Exception error) {
		super(error);
	}

}
