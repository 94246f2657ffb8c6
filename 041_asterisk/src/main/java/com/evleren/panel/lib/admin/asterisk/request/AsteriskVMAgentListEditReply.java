/*
 * Reply to a VM agent list edit with no payload; it carries only an optional exception given to
 * Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskVMAgentListEditReply extends Reply {

	private static final long serialVersionUID = 1L;

	public AsteriskVMAgentListEditReply() {
	}

	public AsteriskVMAgentListEditReply(Exception exception) {
		super(exception);
	}

}
