/*
 * Wraps one user extension configuration for saving; the getter getUserExtensionConfiguration
 * returns the field userExtension despite the differing names.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.UserExtensionConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class DefaultExtensionSaveRequest extends Request {

	private static final long serialVersionUID = -5839339613885343178L;

	private UserExtensionConfiguration userExtension;

	public DefaultExtensionSaveRequest() {
	}

	/**
	 * Calls setUpdate(true) after storing; the no-argument form leaves the field null and skips
	 * that call.
	 */
	public DefaultExtensionSaveRequest(UserExtensionConfiguration userExtension) {
		this.userExtension = userExtension;
		setUpdate(true);
	}

	public UserExtensionConfiguration getUserExtensionConfiguration() {
		return userExtension;
	}

}
