/*
 * Base for extension-group providers, adding one group-edit helper on top of the shared Asterisk
 * provider state.
 */
package com.evleren.panel.rest.asterisk.providers.extension_group;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.asterisk.providers.BaseAsteriskProvider;

public class BaseAsteriskExtensionGroupProvider extends
		BaseAsteriskProvider {

	public BaseAsteriskExtensionGroupProvider(
			CoreServerConfigurationModel coreServerConfigurationModel,
			AsteriskConfigurationModel asteriskConfigurationModel,
			RequestClient client) {
		super(coreServerConfigurationModel, asteriskConfigurationModel, client);
	}

	/**
	 * Wraps the given group configuration in an edit request and sends it through the inherited
	 * sendAndProcessRequest, discarding its return value; the viewer provider calls it for both
	 * add and remove.
	 */
	protected void updateExtGroup(
			AsteriskExtensionGroupConfiguration englishAsteriskExtensionGroupConfiguration) {
		sendAndProcessRequest(new AsteriskExtensionGroupEditRequest(
				englishAsteriskExtensionGroupConfiguration));
	}

}
