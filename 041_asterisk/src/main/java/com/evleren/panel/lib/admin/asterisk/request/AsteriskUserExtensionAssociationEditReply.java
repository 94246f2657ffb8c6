/*
 * Reply to a user extension association edit with no payload; it holds only an optional exception
 * given to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskUserExtensionAssociationEditReply extends Reply {

	private static final long serialVersionUID = 4462338056511258784L;

	public AsteriskUserExtensionAssociationEditReply() {
	}

	public AsteriskUserExtensionAssociationEditReply(Exception exception) {
		super(exception);
	}

}
