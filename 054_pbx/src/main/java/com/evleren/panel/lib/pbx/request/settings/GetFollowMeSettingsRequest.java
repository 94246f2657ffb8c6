/*
 * Asks for one extension's follow-me settings, adding nothing to its parent beyond its own type,
 * which sets it apart from EditFollowMeSettingsRequest.
 */
package com.evleren.panel.lib.pbx.request.settings;

import com.evleren.panel.lib.pbx.model.Extension;

public class GetFollowMeSettingsRequest extends FollowMeSettingsRequest {

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	public GetFollowMeSettingsRequest() {
		super();
	}

	public GetFollowMeSettingsRequest(Extension extension) {
		super(extension);
	}
	
}
