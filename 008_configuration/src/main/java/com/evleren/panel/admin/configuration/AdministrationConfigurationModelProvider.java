/*
 * Keeps the latest configuration model published over the communication service's model transport
 * and returns it from getConfigurationModel. setCommunicationService must run before startup,
 * which subscribes this object under a fixed model key; shutdown removes that subscription. The
 * registration callbacks keep a model only when it is a ConfigurationModel.
 */
package com.evleren.panel.admin.configuration;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.service.ConfigurationModelService;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.service.CommunicationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdministrationConfigurationModelProvider implements ConfigurationModelService, IModelListener
{
	// static private fields
	private static final Logger logger = LoggerFactory.getLogger( AdministrationConfigurationModelProvider.class );
	// private fields
	private CommunicationService comm;
	/**
	 * Null until a ConfigurationModel is registered.
	 */
	private ConfigurationModel model;

	public void setCommunicationService( CommunicationService comm )
	{
		logger.debug( "Setting communication service." );
		this.comm = comm;
	}

	public void startup() throws Exception
	{
		logger.debug( "Starting up." );
		// If comm was never set, this throws NullPointerException.
		comm.getModelTransportConnection().addModelListener( "com.evleren.panel.server.model.config", this );
	}

	public void shutdown()
	{
		logger.debug( "Shutting down." );
		comm.getModelTransportConnection().removeModelListener( "com.evleren.panel.server.model.config", this );
	}

	@Override
	public ConfigurationModel getConfigurationModel()
	{
		return model;
	}

	@Override
	public void modelRegistered( Model model )
	{
		// Models of other types are ignored, so any stored model stays in place.
		if ( model instanceof ConfigurationModel )
		{
			logger.debug( "Configuration Model registered." );
			this.model = (ConfigurationModel) model;
		}
	}

	@Override
	public void modelUnregistered( Model model )
	{
		// Unregistering a configuration model clears the reference, so getters
		// see null until the next registration.
		if ( model instanceof ConfigurationModel )
		{
			// Any unregistered ConfigurationModel clears the field, without comparing it to the
			// stored instance.
			this.model = null;
		}
	}
}
