/*
 * Permission reply for a hang-up, built empty, from an allowed flag or from an exception, each
 * passed straight to PermissibleReply.
 */
package com.evleren.panel.lib.pbx.request.callsegment;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class HangupReply extends PermissibleReply {
	private static final long serialVersionUID = 1L;

	public HangupReply() {
		super();
	}

	public HangupReply(boolean allowed) {
		super(allowed);
	}

	public HangupReply(Exception exception) {
		super(exception);
	}

}
