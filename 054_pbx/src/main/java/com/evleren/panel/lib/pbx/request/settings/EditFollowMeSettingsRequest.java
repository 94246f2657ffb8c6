/*
 * Carries new follow-me settings for one extension, which the parent keeps only by its id.
 */
package com.evleren.panel.lib.pbx.request.settings;

import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.FollowMeSettings;

public class EditFollowMeSettingsRequest extends FollowMeSettingsRequest {

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The updated follow me settings
	 */
	private FollowMeSettings followMeSettings;

	public EditFollowMeSettingsRequest() {
		super();
	}

	public EditFollowMeSettingsRequest(Extension extension,
			FollowMeSettings followMeSettings) {
		super(extension);
		// Unlike the voicemail and call-settings edit requests, this constructor never calls
		// setUpdate, so the update flag stays as the parent leaves it.
		this.followMeSettings = followMeSettings;
	}

	public FollowMeSettings getFollowMeSettings() {
		return followMeSettings;
	}

	public void setFollowMeSettings(FollowMeSettings followMeSettings) {
		this.followMeSettings = followMeSettings;
	}
}
