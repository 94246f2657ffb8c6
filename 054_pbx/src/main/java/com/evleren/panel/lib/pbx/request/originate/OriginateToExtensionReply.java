/*
 * Reply to an originate-to-extension request. It forwards each constructor's argument to
 * PermissibleReply: nothing, an allowed flag, or an exception.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class OriginateToExtensionReply extends PermissibleReply {
	private static final long serialVersionUID = 1L;

	public OriginateToExtensionReply() {
		super();
	}
	
	public OriginateToExtensionReply(boolean allowed) {
		super(allowed);
	}
	
	public OriginateToExtensionReply(Exception e) {
		super(e);
	}
}
