/*
 * Sends a user's changed call settings to the pbx, keyed by the pbx's own user id rather than by
 * an Extension.
 */
package com.evleren.panel.lib.pbx.request.settings;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.UserCallSettings;

public class EditCallSettingsRequest extends Request {

	/**
	 * default serial version ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * user id used by pbx
	 */
	private String userId;

	/**
	 * The updated settings
	 */
	private UserCallSettings userCallSettings;

	public EditCallSettingsRequest() {
		super();
	}

	public EditCallSettingsRequest(String userId,
			UserCallSettings userCallSettings) {
		super();
		this.userId = userId;
		this.userCallSettings = userCallSettings;
		// Marks the request as an update; the no-argument constructor does not call setUpdate, so
		// a request built that way and filled through setters must set the flag itself.
		this.setUpdate(true);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public UserCallSettings getUserCallSettings() {
		return userCallSettings;
	}

	public void setUserCallSettings(UserCallSettings userCallSettings) {
		this.userCallSettings = userCallSettings;
	}
}
