package com.evleren.panel.lib.pbx.request.settings;

import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.pbx.model.VoicemailSettings;

public class VoicemailSettingsReply extends Reply {

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The voicemail settings for this extension
	 */
	private VoicemailSettings voicemailSettings;
	
	/**
	 * Constructor with no inputs.
	 */
	public VoicemailSettingsReply() {
		// voicemailSettings stays null here.
		super();
	}

	/**
	 * @param voicemailSettings
	 *            the voicemailsettings
	 */
	public VoicemailSettingsReply(VoicemailSettings voicemailSettings) {
		// Same shape as GetVoicemailSettingsReply but a separate type; null settings also match
		// the error case, so null alone is ambiguous.
		super();
		this.voicemailSettings = voicemailSettings;
	}

	/**
	 * @param error
	 *            the error
	 */
	public VoicemailSettingsReply(Exception error) {
		super(error);
	}

	/**
	 * @return the settings
	 */
	public VoicemailSettings getVoicemailSettings() {
		return voicemailSettings;
	}
	
	/**
	 * @param voicemailSettings the settings to set
	 */
	public void setVoicemailSettings(VoicemailSettings voicemailSettings) {
		this.voicemailSettings = voicemailSettings;
	}
}
