/*
 * Asks for one extension's voicemail settings, adding nothing beyond its own type; unlike the edit
 * request it does not set the update flag.
 */
package com.evleren.panel.lib.pbx.request.settings;

import com.evleren.panel.lib.pbx.model.Extension;

public class GetVoicemailSettingsRequest extends VoicemailSettingsRequest {

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	public GetVoicemailSettingsRequest() {
		super();
	}

	public GetVoicemailSettingsRequest(Extension extension) {
		super(extension);
	}
	
}
