/*
 * A PermissibleReply subtype with no state of its own. Its three constructors forward nothing, a
 * permitted flag or an exception to the parent.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * TransferToExtensionReply
 * 
 * A reply to a TransferToExtensionRequest
 */
public class TransferToExtensionReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public TransferToExtensionReply() {
		super();
	}
	public TransferToExtensionReply(boolean permitted) {
		super(permitted);
	}
	public TransferToExtensionReply(Exception exception) {
		super(exception);
	}
	
}
