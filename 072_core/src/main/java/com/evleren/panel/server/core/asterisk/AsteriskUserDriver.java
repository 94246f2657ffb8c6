/*
 * Hooks each user driver into the group that holds all extensions. After the base startup it makes
 * sure the user's extension collection exists, then finds both the configuration group and the
 * live group by the shared all-extensions configuration id. It adds the inherited config and live
 * objects to those two groups, and shutdown removes them before calling the base shutdown. Both
 * service setters must run before startup, because startup reads both services.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.pbx.service.model.CoreServerPbxModelService;
import com.evleren.panel.server.core.asterisk.service.AsteriskConfigurationService;
import com.evleren.panel.server.core.model.service.BaseUserDriver;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskUserDriver extends BaseUserDriver {

	private static final Logger logger = LoggerFactory.getLogger(AsteriskUserDriver.class);

	private AsteriskConfigurationService asteriskConfigurationService;
	private CoreServerPbxModelService coreServerPbxModelService;
	
	/**
	 * Both group references stay null unless their lookups succeed, and shutdown checks them to
	 * decide whether there is anything to remove.
	 */
	private AsteriskExtensionGroupConfiguration allExtensionGroupConfig;
	private ExtensionGroup allExtensionGroup;

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);

		AsteriskAdminUtils.loadOrCreateUserExtensionCollection(config);

		// Any failure here, including a missing group or an unset service, is logged rather than
		// rethrown, so the driver still starts without group membership.
		try {
			// Add the user to the All Extensions Group Configuration and the All Extensions Group
			allExtensionGroupConfig = asteriskConfigurationService.getAsteriskConfigurationModel().getExtensionGroups().get("id", AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId);
			if (allExtensionGroupConfig == null) {
				throw new IllegalStateException("Failed to locate the All Extensions Group configuration");
			}

			// The live group is matched on its configurationId field, not its own id, which ties
			// it to the configuration group found above.
			allExtensionGroup = coreServerPbxModelService.getCoreServerPbxModel().getExtensionGroups().get("configurationId", AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId);
			if (allExtensionGroup == null) {
				throw new IllegalStateException("Failed to locate the All Extensions Group live object");
			}

			logger.debug("Adding user to the All Extensions Group user:{} config:{}", live, config);
			allExtensionGroupConfig.addUser(config);
			allExtensionGroup.addUser(live);
		} catch (Exception e) {
			logger.error("Failed to add the user to the All Extensions Group", e);
		}
	}

	@Override
	public void shutdown(ComponentContext context) {
		// Removal runs before super.shutdown, the reverse of startup, where the base startup runs
		// first.
		if (allExtensionGroupConfig != null && allExtensionGroup != null) {
			logger.debug("Removing user from the All Extensions Group user:{} config:{}", live, config);
			allExtensionGroupConfig.removeUser(config);
			allExtensionGroup.removeUser(live);
		}

		super.shutdown(context);
	}

	/** DS Bindings **/
	public void setAsteriskConfigurationService(AsteriskConfigurationService asteriskConfigurationService) {
		this.asteriskConfigurationService = asteriskConfigurationService;
	}

	public void setCoreServerPbxModelService(CoreServerPbxModelService coreServerPbxModelService) {
		this.coreServerPbxModelService = coreServerPbxModelService;
	}

}
