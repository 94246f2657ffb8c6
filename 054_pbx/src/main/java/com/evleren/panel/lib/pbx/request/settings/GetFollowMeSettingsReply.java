package com.evleren.panel.lib.pbx.request.settings;

import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.pbx.model.FollowMeSettings;

public class GetFollowMeSettingsReply extends Reply {

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The followme settings for this extension
	 */
	private FollowMeSettings followMeSettings;
	
	/**
	 * Constructor with no inputs.
	 */
	public GetFollowMeSettingsReply() {
		// followMeSettings stays null here.
		super();
	}

	/**
	 * @param followMeSettings
	 *            the followme settings
	 */
	public GetFollowMeSettingsReply(FollowMeSettings followMeSettings) {
		// Settings may be null; the error constructor also leaves them null, so a null value alone
		// does not show which case occurred.
		super();
		this.followMeSettings = followMeSettings;
	}

	/**
	 * @param error
	 *            the error
	 */
	public GetFollowMeSettingsReply(Exception error) {
		super(error);
	}

	/**
	 * @return the settings
	 */
	public FollowMeSettings getFollowMeSettings() {
		return followMeSettings;
	}
	
	/**
	 * @param followMeSettings the settings to set
	 */
	public void setFollowMeSettings(FollowMeSettings followMeSettings) {
		this.followMeSettings = followMeSettings;
	}
}
