/*
 * Reply to an originate-to-queue request. It forwards each constructor's argument to
 * PermissibleReply: nothing, an allowed flag, or an exception.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class OriginateToQueueReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public OriginateToQueueReply() {
		super();
	}
	
	public OriginateToQueueReply(boolean allowed) {
		super(allowed);
	}
	
	public OriginateToQueueReply(Exception e) {
		super(e);
	}
}
