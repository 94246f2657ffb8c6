/*
 * A PermissibleReply subtype without fields. Its constructors pass nothing, a permitted flag or an
 * exception unchanged to the parent.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * TransferToQueueReply
 */
public class TransferToQueueReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public TransferToQueueReply() {
		super();
	}
	public TransferToQueueReply(boolean permitted) {
		super(permitted);
	}
	public TransferToQueueReply(Exception exception) {
		super(exception);
	}
	
}
