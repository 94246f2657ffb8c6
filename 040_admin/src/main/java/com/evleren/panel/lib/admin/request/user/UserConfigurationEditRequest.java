/*
 * Request carrying one UserConfiguration to edit, plus a flag asking that its colours be applied
 * to all users.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class UserConfigurationEditRequest extends Request {

	private static final long serialVersionUID = -8863260620978374142L;

	private UserConfiguration user;
	private boolean applyColorsToAllUsers;

	public UserConfigurationEditRequest() {}

	public UserConfigurationEditRequest(UserConfiguration user, boolean applyColorsToAllUsers) {
		this.user = user;
		this.applyColorsToAllUsers = applyColorsToAllUsers;
		// Only this constructor sets the inherited update flag; the no-arg constructor leaves the
		// flag and both fields at their defaults.
		setUpdate(true);
	}

	public UserConfiguration getUser() {
		return user;
	}

	public boolean isApplyColorsToAllUsers() {
		return applyColorsToAllUsers;
	}
}
