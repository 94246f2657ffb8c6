package com.evleren.panel.lib.admin.chat.xmpp.service;

import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPConfigurationModel;

/**
 * Service holding an instance of {@link XMPPConfigurationModel}. 
 */
public interface XMPPConfigurationModelService {

	/**
	 * This is the only access the interface declares; it has no setter.
	 */
	public XMPPConfigurationModel getXMPPConfigurationModel();

}
