/*
 * A PermissibleReply subtype with no state of its own. It is built empty, from a permitted flag,
 * or from an exception, each forwarded to the parent.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * TransferToParkingLotReply
 */
public class TransferToParkingLotReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public TransferToParkingLotReply() {
		super();
	}
	public TransferToParkingLotReply(boolean permitted) {
		super(permitted);
	}
	public TransferToParkingLotReply(Exception exception) {
		super(exception);
	}
	
}
