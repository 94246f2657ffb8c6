/*
 * A PermissibleReply subtype with no fields. Each constructor passes nothing, a permitted flag or
 * an exception unchanged to the parent.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * TransferToNumberReply
 * 
 * A reply to a TransferToNumberRequest.
 */
public class TransferToNumberReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public TransferToNumberReply() {
		super();
	}
	public TransferToNumberReply(boolean permitted) {
		super(permitted);
	}
	public TransferToNumberReply(Exception exception) {
		super(exception);
	}
	
}
