/*
 * Permission reply for setting a call note, built empty, from an allowed flag or from an
 * exception, all handled by PermissibleReply.
 */
package com.evleren.panel.lib.pbx.request.callsegment;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class SetCallNoteReply extends PermissibleReply {
	private static final long serialVersionUID = 1L;

	public SetCallNoteReply() {
		super();
	}

	public SetCallNoteReply(boolean allowed) {
		super(allowed);
	}

	public SetCallNoteReply(Exception exception) {
		super(exception);
	}

}
