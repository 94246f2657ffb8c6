/*
 * Carries a user configuration id and the profile settings to write for it, flagged as an update
 * on construction.
 */
package com.evleren.panel.lib.admin.chat.xmpp.request;

import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPProfileConfiguration;
import com.evleren.panel.lib.communication.request.Request;

/**
 * Represents request of updating profile configuration.
 */
public class XMPPProfileEditRequest extends Request {

	private static final long serialVersionUID = 3750320445238771902L;

	/**
	 * Held separately from the profile's own userConfigurationId; nothing here checks that the two
	 * agree.
	 */
	private final String userConfigurationId;
	private final XMPPProfileConfiguration xmppProfileConfiguration;

	public XMPPProfileEditRequest(String userConfigurationId, XMPPProfileConfiguration xmppProfileConfiguration) {
		// Both references are stored as passed, and null is not rejected.
		this.userConfigurationId = userConfigurationId;
		this.xmppProfileConfiguration = xmppProfileConfiguration;
		setUpdate(true);
	}

	public String getUserConfigurationId() {
		return userConfigurationId;
	}

	public XMPPProfileConfiguration getXmppProfileConfiguration() {
		return xmppProfileConfiguration;
	}

}
