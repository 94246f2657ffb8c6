package com.evleren.panel.rest.contact;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.util.ICommunicationManagerService;
import com.evleren.panel.rest.contact.providers.ContactCoreServerConfigProvider;
import com.evleren.panel.rest.service.IRestService;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The contact REST resource provider instance. Registers & unregisters its REST
 * resource to the REST service. It also handles its dependency services.
 * 
 * This class is singleton.
 * 
 */

public class ContactRestResourceProvider implements IModelListener {

	private static ContactRestResourceProvider instance;

	private IRestService restService;

	private ICommunicationManagerService comService;

	private ContactCoreServerConfigProvider contactCoreServerConfigProvider;

	/**
	 * This one key is used for both registration and unregistration, so the two must stay the
	 * same.
	 */
	private static final String RESOURCE_ID = "contact";

	private static final Logger logger = LoggerFactory
			.getLogger(ContactRestResourceProvider.class);

	/**
	 * @return the singleton instance.
	 */
	public static ContactRestResourceProvider getInstance() {
		// Returns null before activate and after deactivate.
		return instance;
	}

	/**
	 * This method is used by the OSGI framework to bind the REST Service.
	 * 
	 * @param restService
	 */
	public void bindRestService(IRestService restService) {

		logger.debug("Binding REST service");
		this.restService = restService;

	}

	/**
	 * This method is used by the OSGI framework to unbind the REST Service.
	 * 
	 * @param restService
	 */
	public void unbindRestService(IRestService restService) {

		logger.debug("UnBinding REST service");

		this.restService = null;

	}

	/**
	 * This method is used by the OSGI framework to bind the Communication
	 * Manager Service.
	 * 
	 * @param comService
	 */
	public void bindComService(ICommunicationManagerService comService) {

		logger.debug("Binding communication service");

		this.comService = comService;

	}

	/**
	 * This method is used by the OSGI framework to unbind the Communication
	 * Manager Service.
	 * 
	 * @param comService
	 */
	public void unbindComService(ICommunicationManagerService comService) {

		logger.debug("UnBinding communication service");

		this.comService = null;

	}

	/**
	 * This method is called whenever this service must be started. It registers
	 * itself as a model listener for the ConfigurationModel.
	 * 
	 * @param componentContext
	 * @throws Exception
	 **/
	public void activate(ComponentContext componentContext) throws Exception {

		logger.debug("Activating server REST resource provider service");

		/* Register this class as model listener */

		instance = this;

		// Requires bindComService to have run first, since comService is dereferenced here. Only
		// models under this config id reach modelRegistered.
		this.comService.getCommunicationManager()
				.getModelTransportConnection()
				.addModelListener(
						"com.evleren.panel.server.model.config", this);

	}

	/**
	 * This method is called whenever this service must be stopped. It cleans up
	 * resources, unregisters all model listeners, and REST resources from the
	 * REST service.
	 * 
	 * @param componentContext
	 **/
	public void deactivate(ComponentContext componentContext) {

		logger.debug("Deactivating server REST resource provider service");

		this.comService.getCommunicationManager()
				.getModelTransportConnection()
				.removeModelListener(
						"com.evleren.panel.server.model.config", this);

		this.contactCoreServerConfigProvider = null;

		instance = null;
	}

	/**
	 * @return the contactCoreServerConfigProvider
	 */
	public ContactCoreServerConfigProvider getContactCoreServerConfigProvider() {
		return contactCoreServerConfigProvider;
	}

	/**
	 * @return the comService
	 */
	public ICommunicationManagerService getComService() {
		return comService;
	}

	/**
	 * This method is called whenever a new model was registered in the
	 * communication manager, and we need to create the corresponding REST
	 * resource provider.
	 * 
	 * {@inheritDoc} Overrides the parent method
	 */
	public void modelRegistered(Model model) {

		// Casts without checking, so a model that is not a ConfigurationModel throws
		// ClassCastException. Each call replaces any earlier provider.
		this.contactCoreServerConfigProvider = new ContactCoreServerConfigProvider(
				(ConfigurationModel) model);

		// The "contact" resource itself is registered by the ContactCoreServerConfigProvider
		// component, which is wired with the clients its requests need.

	}

	/**
	 * This method is called whenever a previously registered model was
	 * unregistered from the communication manager, and we need to drop the
	 * corresponding REST resource provider.
	 * 
	 * {@inheritDoc} Overrides the parent method
	 */
	public void modelUnregistered(Model model) {

		// The getter returns null until the next modelRegistered call.
		this.contactCoreServerConfigProvider = null;

	}

}
