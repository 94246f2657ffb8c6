/*
 * Wraps an XMPP configuration model in a request that is always marked as an update.
 */
package com.evleren.panel.lib.admin.chat.xmpp.request;

import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPConfigurationModel;
import com.evleren.panel.lib.communication.request.Request;

/**
 * Represents request of updating XMPP configuration.
 */
public class XMPPConfigurationEditRequest extends Request {

	private static final long serialVersionUID = -3121452559059292898L;

	private final XMPPConfigurationModel xmppConfigurationModel;

	public XMPPConfigurationEditRequest(XMPPConfigurationModel xmppConfigurationModel) {
		this.xmppConfigurationModel = xmppConfigurationModel;
		// Set in the constructor so no instance exists without the update flag; the model
		// reference is kept as given, not copied.
		setUpdate(true);
	}

	public XMPPConfigurationModel getXmppConfigurationModel() {
		return xmppConfigurationModel;
	}

}
