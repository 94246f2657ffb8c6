/*
 * Request carrying one UserGroupConfiguration to edit. Like the user and status edit requests, its
 * one-argument constructor sets the inherited update flag, while the no-arg constructor leaves it
 * unset.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class UserGroupConfigurationEditRequest extends Request {

	private UserGroupConfiguration userGroupConfiguration;
	private static final long serialVersionUID = 1L;

	public UserGroupConfigurationEditRequest() {}
	public UserGroupConfigurationEditRequest(UserGroupConfiguration userGroupConfiguration) {
		this.userGroupConfiguration = userGroupConfiguration;
		setUpdate(true);
	}

	public UserGroupConfiguration getUserGroupConfiguration() {
		return userGroupConfiguration;
	}
}
