/*
 * Declares one method through which implementations supply the ConfigurationModel.
 */
package com.evleren.panel.lib.admin.service;

import com.evleren.panel.lib.admin.model.ConfigurationModel;

public interface ConfigurationModelService {
	public ConfigurationModel getConfigurationModel();
}
