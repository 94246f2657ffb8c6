/*
 * A PermissibleReply subtype with no state of its own. Each constructor hands its argument, either
 * a permitted flag or an exception, unchanged to the parent.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class HoldToggleReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;
	
	public HoldToggleReply() {
		super();
	}
	public HoldToggleReply(boolean permitted) {
		super(permitted);
	}
	public HoldToggleReply(Exception exception) {
		super(exception);
	}
	
}
