/*
 * Reply to an originate-to-parking-lot request. It forwards each constructor's argument to
 * PermissibleReply: nothing, an allowed flag, or an exception.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class OriginateToParkingLotReply extends PermissibleReply {

	private static final long serialVersionUID = 1L;

	public OriginateToParkingLotReply() {
		super();
	}
	
	public OriginateToParkingLotReply(boolean allowed) {
		super(allowed);
	}
	
	public OriginateToParkingLotReply(Exception e) {
		super(e);
	}	
}
