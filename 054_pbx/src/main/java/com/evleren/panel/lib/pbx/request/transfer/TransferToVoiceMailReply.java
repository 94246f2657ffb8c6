/*
 * A PermissibleReply subtype with no fields of its own. It offers four constructors, forwarding
 * nothing, a permitted flag, an exception, or a message plus a flag to the parent.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * TransferToVoiceMailReply
 * 
 * A reply to a TransferToVoiceMailRequest. 
 */
public class TransferToVoiceMailReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	
	/*
	 * Constructors
	 */
	public TransferToVoiceMailReply() {
		super();
	}
	public TransferToVoiceMailReply(boolean permitted) {
		super(permitted);
	} 
	public TransferToVoiceMailReply(Exception exception) {
		super(exception);
	}	
	/**
	 * The parameters are already in the parent's order, message first, unlike the flag-first order
	 * used by the four-argument constructor of SetBargeTalkTypeReply.
	 */
	public TransferToVoiceMailReply(String permitMessage, boolean permitted) {
		super(permitMessage, permitted);
	}
	
}
