/*
 * Reply to a barge originate request. Each constructor passes straight to PermissibleReply: no
 * arguments, an allowed flag, or an exception.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class BargeOriginateReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public BargeOriginateReply() {
		super();
	}
	
	public BargeOriginateReply(boolean allowed) {
		super(allowed);
	}
	
	public BargeOriginateReply(Exception e) {
		super(e);
	}	
}
