package com.evleren.panel.lib.pbx.request.settings;

import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.pbx.model.VoicemailSettings;

public class GetVoicemailSettingsReply extends Reply {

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
	public GetVoicemailSettingsReply() {
		// voicemailSettings stays null here.
		super();
	}

	/**
	 * @param voicemailSettings
	 *            the voicemailsettings
	 */
	public GetVoicemailSettingsReply(VoicemailSettings voicemailSettings) {
		// Settings may be null; the error constructor also leaves them null, so a null value alone
		// does not show which case occurred.
		super();
		this.voicemailSettings = voicemailSettings;
	}

	/**
	 * @param error
	 *            the error
	 */
	public GetVoicemailSettingsReply(Exception error) {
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
