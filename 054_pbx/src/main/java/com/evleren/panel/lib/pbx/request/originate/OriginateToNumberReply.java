/*
 * Reply to an originate-to-number request. It forwards each constructor's argument to
 * PermissibleReply: nothing, an allowed flag, or an exception.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class OriginateToNumberReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public OriginateToNumberReply() {
		super();
	}
	
	public OriginateToNumberReply(boolean allowed) {
		super(allowed);
	}
	
	public OriginateToNumberReply(Exception e) {
		super(e);
	}	
}
