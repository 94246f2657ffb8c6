/*
 * A PermissibleReply subtype with no fields. It is built empty, from a permitted flag, or from an
 * exception, each passed unchanged to the parent.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * TransferToConferenceRoomReply
 */
public class TransferToConferenceRoomReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public TransferToConferenceRoomReply() {
		super();
	}
	public TransferToConferenceRoomReply(boolean permitted) {
		super(permitted);
	}
	public TransferToConferenceRoomReply(Exception exception) {
		super(exception);
	}
	
}
