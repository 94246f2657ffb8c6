/*
 * Asks to originate a call from a source extension that plays a voicemail, holding the voicemail
 * by its id.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoiceMail;

public class VoiceMailListenRequest extends OriginateRequest {
	private static final long serialVersionUID = 1L;

	private String voiceMailId;

	public VoiceMailListenRequest() {
		super();
	}

	public VoiceMailListenRequest(User user, Extension sourceExtension, VoiceMail voiceMail) {
		super(user, sourceExtension);
		// A null voicemail throws NullPointerException here and in setVoiceMail.
		this.voiceMailId = voiceMail.getId();
	}

	public String getVoiceMailId() {
		return voiceMailId;
	}

	/**
	 * Replaces the stored id, so the no-argument constructor can be followed by this setter.
	 */
	public void setVoiceMail(VoiceMail voiceMail) {
		this.voiceMailId = voiceMail.getId();
	}
}
