/*
 * Extends UserConfigurationAddRequest with constructors only; its distinct type, not any field,
 * separates it from the plain add request.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;

public class UserConfigurationAddNoHashRequest extends UserConfigurationAddRequest {

	private static final long serialVersionUID = 1L;

	public UserConfigurationAddNoHashRequest() {}

	public UserConfigurationAddNoHashRequest(UserConfiguration user) {
		super(user);
	}
}
