/*
 * A PermissibleReply subtype whose four constructors forward to the parent with nothing, a
 * permitted flag, an exception, or a flag plus a message.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class SetBargeTalkTypeReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;
	
	public SetBargeTalkTypeReply() {
		super();
	}
	public SetBargeTalkTypeReply(boolean permitted) {
		super(permitted);
	}
	public SetBargeTalkTypeReply(Exception exception) {
		super(exception);
	}
	/**
	 * Takes the flag first but passes the message first, matching the order of the parent
	 * constructor's parameters.
	 */
	public SetBargeTalkTypeReply(boolean permitted, String permitMessage) {
		super(permitMessage, permitted);
	}
	
}
