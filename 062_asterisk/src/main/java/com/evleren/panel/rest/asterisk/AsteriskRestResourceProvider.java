/*
 * An OSGi component that, once its REST and communication services are bound, listens for the
 * server configuration model. When that model registers it builds an
 * AsteriskCoreServerConfigProvider from it, and drops that provider on unregistration or
 * deactivation. activate publishes the component through a static instance and deactivate clears
 * it; other providers use that instance to reach the communication service. comService must
 * already be bound when activate runs and still be bound at deactivate, because both dereference
 * it.
 */
package com.evleren.panel.rest.asterisk;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.util.ICommunicationManagerService;
import com.evleren.panel.rest.asterisk.providers.AsteriskCoreServerConfigProvider;
import com.evleren.panel.rest.service.IRestService;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskRestResourceProvider implements IModelListener {

	/**
	 * Non-null only between activate and deactivate; getInstance returns null outside that window,
	 * so static callers that chain through it fail then.
	 */
	private static AsteriskRestResourceProvider instance;

	private IRestService restService;
	private ICommunicationManagerService comService;

	private AsteriskCoreServerConfigProvider asteriskCoreServerConfigProvider;

	private static final String RESOURCE_ID = "asterisk";

	private static final Logger logger = LoggerFactory
			.getLogger(AsteriskRestResourceProvider.class);

	public static AsteriskRestResourceProvider getInstance() {
		return instance;
	}

	public AsteriskRestResourceProvider() {
	}

	public void bindRestService(IRestService restService) {
		logger.debug("Binding REST service");

		this.restService = restService;
	}

	public void unbindRestService(IRestService restService) {
		logger.debug("UnBinding REST service");

		// Clears the field whatever reference is passed in, without checking that it is the one
		// that was bound.
		this.restService = null;
	}

	public void bindComService(ICommunicationManagerService comService) {
		logger.debug("Binding communication service");

		this.comService = comService;
	}

	public void unbindComService(ICommunicationManagerService comService) {
		logger.debug("UnBinding communication service");

		this.comService = null;
	}

	public void activate(ComponentContext context) throws Exception {
		logger.debug("Activating server REST resource provider service");

		// Set the singleton
		instance = this;

		// Registers for the config model topic; the same topic string must be used in deactivate
		// or the listener is never removed.
		comService.getCommunicationManager().getModelTransportConnection()
				.addModelListener("com.evleren.panel.server.model.config", this);
	}

	public void deactivate(ComponentContext context) {
		logger.debug("Deactivating server REST resource provider service");

		comService.getCommunicationManager().getModelTransportConnection()
				.removeModelListener("com.evleren.panel.server.model.config", this);

		asteriskCoreServerConfigProvider = null;

		// Remove the singleton
		instance = null;
	}
	
	public AsteriskCoreServerConfigProvider getAsteriskCoreServerConfigProvider() {
		return asteriskCoreServerConfigProvider;
	}
	
	public ICommunicationManagerService getComService() {
		return comService;
	}

	public void modelRegistered(Model model) {
		// Casts without checking, so a model that is not a ConfigurationModel raises
		// ClassCastException here; a later registration replaces the earlier provider.
		asteriskCoreServerConfigProvider = new AsteriskCoreServerConfigProvider(
				(ConfigurationModel) model);
		// The "asterisk" resource itself is registered by the AsteriskCoreServerConfigProvider
		// component, which is wired with the clients its requests need.
	}

	public void modelUnregistered(Model model) {

		// The model argument is ignored; any unregistration on the topic discards the current
		// provider.
		asteriskCoreServerConfigProvider = null;
	}

}
