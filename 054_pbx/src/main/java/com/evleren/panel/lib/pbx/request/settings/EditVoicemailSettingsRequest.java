/*
 * Carries new voicemail settings for one extension; the parent keeps just the extension id, and
 * the settings travel alongside it.
 */
package com.evleren.panel.lib.pbx.request.settings;

import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoicemailSettings;

public class EditVoicemailSettingsRequest extends VoicemailSettingsRequest {

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The updated voicemail settings
	 */
	private VoicemailSettings voicemailSettings;

	public EditVoicemailSettingsRequest() {
		super();
	}

	public EditVoicemailSettingsRequest(Extension extension, VoicemailSettings voicemailSettings) {
		super(extension);
		this.voicemailSettings = voicemailSettings;
		// Flags the request as an update, which sets it apart from GetVoicemailSettingsRequest on
		// the same parent; the no-argument constructor skips this step.
		this.setUpdate(true);
	}

	public VoicemailSettings getVoicemailSettings() {
		return voicemailSettings;
	}

	public void setVoicemailSettings(VoicemailSettings voicemailSettings) {
		this.voicemailSettings = voicemailSettings;
	}
}
