/*
 * Runs as a single client-side component: construction records the one allowed instance,
 * activation loads the communication manager from the configured servlet.xml and subscribes to the
 * server configuration model, and deactivation undoes both in reverse order. The configuration
 * model arrives through the IModelListener callbacks and is cached for getConfigurationModel.
 * Activation must precede any use of the communication manager, because the listener is registered
 * only once the manager is loaded.
 */
package com.evleren.panel.client;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.service.ConfigurationModelService;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.util.DefaultCommunicationManagerService;
import com.evleren.panel.lib.util.Axn;

import java.io.File;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ClientCore extends DefaultCommunicationManagerService implements IModelListener, ConfigurationModelService {

	/*****************************************************************
	 ****************************** FIELDS ***************************
	 *****************************************************************/
	private static final Logger				logger							= LoggerFactory.getLogger(ClientCore.class);
	/**
	 * Assigned by the constructor under the class lock and returned by getInstance, which gives
	 * null until a ClientCore has been constructed.
	 */
	private static ClientCore				instance;

	/**
	 * Holds the most recent ConfigurationModel passed to modelRegistered; null before one arrives
	 * and again after modelUnregistered.
	 */
	private ConfigurationModel				configurationModel;

	
	/*****************************************************************
	 ***************************** STATIC ****************************
	 *****************************************************************/
	static {
		// Runs once when the class loads; since MDC is thread-local, only log entries from the
		// loading thread carry this "servlet" value.
		MDC.put("servlet", "client");
	}

	/*****************************************************************
	 *************************** INITIALIZATION **********************
	 *****************************************************************/
	public ClientCore() throws Exception {
		// Locking on the class keeps two concurrent constructions from both seeing a null
		// instance; the second one throws IllegalStateException.
		synchronized (ClientCore.class) {
			if (instance != null)
				throw new IllegalStateException("Can't have more than one instance of ClientCore.");
			logger.debug("Initializing client core.");
			instance = this;
			logger.debug("Done initializing client core.");
		}

	}

	public void activate(ComponentContext componentContext) throws Exception {
		logger.debug("Activating client core.");
		// Passes the directory two levels above the configured path, e.g. "/opt/cfg" becomes
		// "/opt/cfg/../..".
		Axn.soneoq(componentContext
			.getBundleContext()
			.getProperty("com.evleren.panel.config.path")
			+ File.separator + ".." + File.separator + ".." );
		String servletXMLPath = componentContext.getBundleContext().getProperty("com.evleren.panel.config.path") + File.separator + "servlet.xml";
		// The last argument accepts only messages whose event_filter is 'all' or contains
		// 'client'; its leading AND needs a preceding condition to form valid syntax.
		loadCommunicationManager(servletXMLPath, "com.evleren.panel.client", IJMSConnection.Type.CLIENT, " AND (event_filter = 'all' OR event_filter LIKE '%client%')");
		// Must follow loadCommunicationManager, since the transport connection is reached through
		// the manager it sets up.
		getCommunicationManager().getModelTransportConnection().addModelListener("com.evleren.panel.server.model.config", this);
	}
	
	public void deactivate(ComponentContext context) throws Exception {
		logger.debug("Deactivating client core.");
		// The listener is removed before unloading, while the transport connection is still
		// reachable.
		getCommunicationManager().getModelTransportConnection().removeModelListener("com.evleren.panel.server.model.config", this);
		unloadCommunicationManager();
	}
	
	public static ClientCore getInstance() {
		return instance;
	}

	public ConfigurationModel getConfigurationModel() {
		return configurationModel;
	}
	
	@Override
	public void modelRegistered(Model model) {
		// Only a ConfigurationModel is cached; any other model type is logged as a warning and
		// ignored.
		if (model instanceof ConfigurationModel) {
			logger.debug("Registering ConfigurationModel.");
			configurationModel = (ConfigurationModel)model;
		} else
			logger.warn("Model of unknown type registered: {}", model.getClass().getName());
		
	}

	@Override
	public void modelUnregistered(Model model) {
		// Clears the cache for any ConfigurationModel unregistered, without checking that it is
		// the instance being held.
		if (model instanceof ConfigurationModel) {
			logger.debug("Unregistering ConfigurationModel.");
			configurationModel = null;
		} else
			logger.warn("Model of unknown type unregistered: {}", model.getClass().getName());
		
	}
}
