/*
 * Reply to an originate-to-voicemail request. It forwards each constructor's argument to
 * PermissibleReply.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class OriginateToVoiceMailReply extends PermissibleReply {
	private static final long serialVersionUID = 1L;

	public OriginateToVoiceMailReply() {
		super();
	}
	
	public OriginateToVoiceMailReply(boolean allowed) {
		super(allowed);
	}

	/**
	 * The only reply shown that takes a message together with the allowed flag.
	 */
	public OriginateToVoiceMailReply(String message, boolean allowed) {
		super(message, allowed);
	}
	
	public OriginateToVoiceMailReply(Exception e) {
		super(e);
	}
}
