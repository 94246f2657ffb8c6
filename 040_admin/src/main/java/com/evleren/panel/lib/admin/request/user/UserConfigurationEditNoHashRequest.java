/*
 * Extends UserConfigurationEditRequest with constructors only. Its two-argument constructor goes
 * through the parent, so it also gets the update flag and the colour option.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;

public class UserConfigurationEditNoHashRequest extends UserConfigurationEditRequest {

	private static final long serialVersionUID = 1L;

	public UserConfigurationEditNoHashRequest() {}

	public UserConfigurationEditNoHashRequest(UserConfiguration user, boolean applyColorsToAllUsers) {
		super(user, applyColorsToAllUsers);
	}

}
