/*
 * Checks that the configuration model provider keeps returning the registered configuration model
 * when a model of another type, here a broker model, is unregistered.
 */
package com.evleren.panel.admin.configuration;

import static org.junit.Assert.assertSame;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.communication.model.BrokerModel;

import org.junit.Test;

/**
 * The admin's configuration model stays available until the configuration model itself goes.
 */
public class AdministrationConfigurationModelProviderTest {

	@Test
	public void anotherModelGoingKeepsTheConfigurationModel() {
		AdministrationConfigurationModelProvider provider = new AdministrationConfigurationModelProvider();
		ConfigurationModel model = new ConfigurationModel();
		provider.modelRegistered(model);

		// A fresh broker model that was never registered.
		provider.modelUnregistered(new BrokerModel());

		assertSame(model, provider.getConfigurationModel());
	}
}
