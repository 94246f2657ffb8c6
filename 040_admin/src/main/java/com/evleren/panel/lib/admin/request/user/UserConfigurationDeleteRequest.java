/*
 * Request carrying a Set of UserConfiguration to delete. The set reference is stored as passed,
 * not copied, so later changes by the caller show through getUsers; the no-arg form leaves it
 * null.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Set;

public class UserConfigurationDeleteRequest extends Request {

	private static final long serialVersionUID = -8463521968887455584L;

	private Set<UserConfiguration> users;

	public UserConfigurationDeleteRequest() {}

	public UserConfigurationDeleteRequest(Set<UserConfiguration> u) {
		users = u;
	}

	public Set<UserConfiguration> getUsers() {
		return users;
	}

}
