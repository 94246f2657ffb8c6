/*
 * Reply to a voicemail listen request. It forwards each constructor's argument to
 * PermissibleReply: nothing, an allowed flag, or an exception.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class VoiceMailListenReply extends PermissibleReply {
	private static final long serialVersionUID = 1L;

	public VoiceMailListenReply() {
		super();
	}
	
	public VoiceMailListenReply(boolean allowed) {
		super(allowed);
	}
	
	public VoiceMailListenReply(Exception e) {
		super(e);
	}	
}
