package com.evleren.panel.rest.core;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.util.ICommunicationManagerService;
import com.evleren.panel.rest.core.providers.CoreServerConfigProvider;
import com.evleren.panel.rest.service.IRestService;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi component that keeps a "core" REST provider while the server configuration model is
 * present and hands the communication service to the per-request resource classes.
 */
public class CoreRestResourceProvider implements IModelListener {
	/**
	 * Static so per-request resource classes can reach the communication service through
	 * getInstance. It is null before activate and after deactivate.
	 */
	private static CoreRestResourceProvider instance=null;
	private IRestService restService =null;
	private ICommunicationManagerService comService=null;
	private RequestClient requestClient=null;
	private CoreServerConfigProvider coreServerProvider=null;
	private final static String RESOURCE_ID="core";
	private static final Logger logger = LoggerFactory.getLogger(CoreRestResourceProvider.class);
	public static CoreRestResourceProvider getInstance(){
		return instance;
	}
	public void bindRestService(IRestService rs){
		logger.debug("Binding REST service");
		restService=rs;
	}
	public void  unbindRestService(IRestService rs){
		logger.debug("UnBinding REST service");
		restService=null;
	}
	public void bindComService(ICommunicationManagerService rs){
		logger.debug("Binding communication service");
		comService=rs;
	}
	public void  unbindComService(ICommunicationManagerService rs){
		logger.debug("UnBinding communication service");
		comService=null;
	}
	public void bindRequestClient(RequestClient requestClient){
		this.requestClient=requestClient;
	}
	public RequestClient getRequestClient(){
		return requestClient;
	}
	public void activate(ComponentContext ctx) throws Exception {
		logger.debug("Activating server REST resource provider service");
		// Set before the listener is added, so getInstance already works when a registration
		// callback builds resources that depend on it.
		instance=this;
		comService.getCommunicationManager().getModelTransportConnection().addModelListener("com.evleren.panel.server.model.config", this);
	}
	public void  deactivate(ComponentContext ctx){
		logger.debug("Deactivating server REST resource provider service");
		comService.getCommunicationManager().getModelTransportConnection().removeModelListener("com.evleren.panel.server.model.config", this);
		coreServerProvider=null;
		instance=null;
	}
	public CoreServerConfigProvider getCoreServerProvider() {
		return coreServerProvider;
	}
	public ICommunicationManagerService getComService(){
		return comService;
	}
	public void modelRegistered(Model model) {
		// Assumes the model published under the config name is a ConfigurationModel; any other
		// model type makes this cast throw.
		// The "core" resource itself is registered by the CoreServerConfigProvider component, which
		// is wired with the clients its requests need.
		coreServerProvider=new CoreServerConfigProvider((ConfigurationModel)model);
	}
	public void modelUnregistered(Model model) {
		// getCoreServerProvider returns null until the model is registered again.
		coreServerProvider=null;
	}
}
