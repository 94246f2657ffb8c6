package com.evleren.panel.rest.core.providers;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.model.SavedUserSession;
import com.evleren.panel.lib.core.model.exception.CoreAuthenticationException;
import com.evleren.panel.lib.core.request.AuthenticationTokenReply;
import com.evleren.panel.lib.core.request.AuthenticationTokenRequest;
import com.evleren.panel.rest.core.providers.permissions.PermissionsProvider;
import com.evleren.panel.rest.core.providers.status.UserStatusProvider;
import com.evleren.panel.rest.core.providers.user.UserProvider;
import com.evleren.panel.rest.core.providers.userGroup.UserGroupProvider;
import com.evleren.panel.rest.core.request.AuthenticationTokenRestRequest;
import com.evleren.panel.rest.service.IRestService;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST provider used to access information about the available core servers.
 */
public class CoreServerConfigProvider implements ModelClient.ModelListener {

	/** Logger. */
	private static final Logger logger = LoggerFactory.getLogger(CoreServerConfigProvider.class);
	
	/** ID used to register the REST resource. */
	private static final String REST_RESOURCE_ID = "core";
	
	/** Time to wait for a reply to return before timing out. */
	private static final long REQUEST_TIMEOUT = 5L;
	
	/** REST service used to register resources. */
	private IRestService restService;
	
	/** Model client. */
	private ModelClient modelClient;
	
	/** Request client. */
	private RequestClient requestClient;
	
	/** Configuration of the available core servers. */
	private ConfigurationModel configurationModel;
	
	/** Core server configuration models. */
	private final Map<String, CoreServerConfigurationModel> configModels = new ConcurrentHashMap<String, CoreServerConfigurationModel>();
	
	public CoreServerConfigProvider() {
	}
	
	/**
	 * Provider for the given list of core servers, as CoreRestResourceProvider makes it.
	 */
	public CoreServerConfigProvider(ConfigurationModel configurationModel) {
		this.configurationModel = configurationModel;
	}
	
	
	/**
	 * Sets the REST service used to register resources.
	 * 
	 * @param restService
	 *            REST service used to register resources.
	 */
	public void setRestService(IRestService restService) {
		this.restService = restService;
	}
	
	
	/**
	 * Sets the model client.
	 * 
	 * @param modelClient
	 *            Model client.
	 */
	public void setModelClient(ModelClient modelClient) {
		this.modelClient = modelClient;
	}

	
	/**
	 * Sets the request client.
	 * 
	 * @param requestClient
	 *            Request client.
	 */
	public void setRequestClient(RequestClient requestClient) {
		this.requestClient = requestClient;
	}
	
	
	/**
	 * Starts up the REST provider.
	 */
	public void startup() {
		// Debugging text
		logger.info("Starting up");
		// Obtain the list of available core servers
		modelClient.addModelListener("com.evleren.panel.server.model.config", this);
	}

	
	/**
	 * Shuts down the REST provider.
	 */
	public void shutdown() {
		// Debugging text
		logger.info("Shutting down");
		// Remove the model listener for the core servers list
		modelClient.removeModelListener("com.evleren.panel.server.model.config", this);
	}
	
	
	/**
	 * Obtains all core server configuration models.
	 * 
	 * @return A list of core server configuration models.
	 */
	@GET
	@Produces("application/json")
	public ArrayList<CoreServerConfigurationModel> getCoreServerConfigurationModels() {
		// Create list
		ArrayList<CoreServerConfigurationModel> configurationModels = new ArrayList<CoreServerConfigurationModel>();
		
		// Iterate through core server instances
		for (CoreServerInstance coreServerInstance : configurationModel.getCoreServerInstances())
			configurationModels.add(getCoreServerConfigurationModel(coreServerInstance.getId()));
		
		// Return configuration models
		return configurationModels;
	}
	
	
	/**
	 * Obtains the core server configuration model for the server with the given id.
	 * 
	 * @param serverId
	 *            ID of the core server to obtain the configuration model for.
	 * @return The core server configuration model.
	 */
	@GET
	@Path("{serverId}")
	@Produces("application/json")
	public CoreServerConfigurationModel getCoreServerConfigurationModel(@PathParam("serverId") String serverId) {
		// Check if the server exists
		if (!configurationModel.getCoreServerInstances().containsIndex("id", serverId))
			throw new ResourceInternalServerException("No core server exists with that ID", Response.Status.NOT_FOUND);
		
		try {
			// Return configuration model
			return configModels.get(serverId);
		} catch (Exception ex) {
			throw new ResourceInternalServerException("Error loading core server configuration", Response.Status.INTERNAL_SERVER_ERROR, ex);
		}
	}
	
	
	/**
	 * Obtains an authentication token from the specified core server using the given credentials.
	 * 
	 * @param serverId
	 *            ID of the core server to log the client into.
	 * @param request
	 *            Request containing the parameters that will be used to log into the core server. The
	 *            invoking program must provide the username and password parameters.
	 * @return The details about the user's session.
	 */
	@POST
	@Path("{serverId}/authToken")
	@Produces("application/json")
	@Consumes("application/json")
	public SavedUserSession getAuthenticationToken(@PathParam("serverId") String serverId, AuthenticationTokenRestRequest request) {
		// Check if the server exists
		if (!configurationModel.getCoreServerInstances().containsIndex("id", serverId))
			throw new ResourceInternalServerException("Failed to locate the core server with the given id", Response.Status.NOT_FOUND);

		// Verify the request
		verifyAuthenticationTokenRestRequest(request);
		
		// Create request message based on provided parameters
		AuthenticationTokenRequest requestMessage = new AuthenticationTokenRequest(request.getUsername(), request.getPassword());
		
		try {
			// Request an authentication token from the given core server
			Future<Reply> future = requestClient.send("com.evleren.panel.server.core.auth-" + serverId, requestMessage, null);
			
			// Get the response
			Reply reply = future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);

			// Check for exception
			if (reply.getException() != null)
				throw reply.getException();
			else if (reply instanceof AuthenticationTokenReply)
				return ((AuthenticationTokenReply) reply).getSavedUserSession();
			else
				throw new IllegalStateException("Reply was of invalid type:" + reply.getClass());
		} catch (CoreAuthenticationException ex) {
			logger.warn("Authentication failed", ex);
			throw new ResourceInternalServerException("Authentication failed", Response.Status.FORBIDDEN, ex);
		} catch (Exception ex) {
			logger.error("Failed to get authentication token", ex);
			throw new ResourceInternalServerException("Failed to get authentication token", Response.Status.INTERNAL_SERVER_ERROR, ex);
		}
	}
	
	
	/**
	 * Verifies that the provided authentication token REST request has all of the required parameters.
	 * 
	 * @param request
	 *            The REST request containing the parameters that will be used to log into the core
	 *            server.
	 */
	private void verifyAuthenticationTokenRestRequest(AuthenticationTokenRestRequest request) {
		// Ensure that username is set
		if (request.getUsername() == null || request.getUsername().isEmpty())
			throw new ResourceInternalServerException("No username provided", Response.Status.PRECONDITION_FAILED);
		
		// Ensure that password is set
		if (request.getPassword() == null || request.getPassword().isEmpty())
			throw new ResourceInternalServerException("No password provided", Response.Status.PRECONDITION_FAILED);

	}

	
	/**
	 * Obtains the REST provider for the users on the given core server.
	 * 
	 * @param serverId
	 *            ID of the core server instance to work with.
	 * @return The user REST provider.
	 */
	@Path("{serverId}/users")
	public UserProvider getUserProvider(@PathParam("serverId") String serverId) {
		// Return a user provider instance for the given core server
		return new UserProvider(getCoreServerConfigurationModel(serverId), requestClient);
	}

	
	/**
	 * Obtains the REST provider for the statuses on the given core server.
	 * 
	 * @param serverId
	 *            ID of the core server instance to work with.
	 * @return The status REST provider.
	 */
	@Path("{serverId}/statuses")
	public UserStatusProvider getUserStatusProvider(@PathParam("serverId") String serverId) {
		// Return a user status provider instance for the given core server
		return new UserStatusProvider(getCoreServerConfigurationModel(serverId), requestClient);
	}

	
	/**
	 * Obtains the REST provider for the user groups on the given core server.
	 * 
	 * @param serverId
	 *            ID of the core server instance to work with.
	 * @return The user group REST provider.
	 */
	@Path("{serverId}/userGroups")
	public UserGroupProvider getUserGroupProvider(@PathParam("serverId") String serverId) {
		// Return a user group provider instance for the given core server
		return new UserGroupProvider(getCoreServerConfigurationModel(serverId), requestClient);
	}

	
	/**
	 * Obtains the REST provider for permissions on the given core server.
	 * 
	 * @param serverId
	 *            ID of the core server instance to work with.
	 * @return The permission REST provider.
	 */
	@Path("{serverId}/permissions")
	public PermissionsProvider getPermissionsProvider(@PathParam("serverId") String serverId) {
		// Return a permission provider instance for the given core server
		return new PermissionsProvider(getCoreServerConfigurationModel(serverId), requestClient);
	}
	
	
	@Override
	public void modelAvailable(String modelId, Model model) {
		// Check if we are receiving the core server configuration list
		if (model instanceof ConfigurationModel) {
			// Store the configuration model
			configurationModel = ((ConfigurationModel) model);
			
			// Iterate through core servers
			for (CoreServerInstance instance : configurationModel.getCoreServerInstances())
				// Registering listeners for the core server model
				modelClient.addModelListener("com.evleren.panel.server.core.config.model-" + instance.getId(), this);
			
			// Register as a REST resource
			restService.registerResource(REST_RESOURCE_ID, this);
		} else if (model instanceof ConfigurationModelCollection)
			((ConfigurationModelCollection) model).addModelListener(CoreServerConfigurationModel.class, this);
		else {
			// Cast model to correct type
			CoreServerConfigurationModel configModel = (CoreServerConfigurationModel) model;
			
			// Store the config model in the map
			configModels.put(configModel.getServerId(), configModel);
		}
}


	@Override
	public void modelUnavailable(String modelId, Model model) {
		// Check if we are no longer receiving the core server configuration list
		if (model instanceof ConfigurationModel) {
			// Unregister as a REST resource
			restService.unregisterResource(REST_RESOURCE_ID);
			
			// Iterate through core servers
			for (CoreServerInstance instance : configurationModel.getCoreServerInstances())
				// Remove listeners for the core server model
				modelClient.removeModelListener("com.evleren.panel.server.core.config.model-" + instance.getId(), this);

			// Set the configuration model to null
			configurationModel = null;
		} else if (model instanceof ConfigurationModelCollection)
			((ConfigurationModelCollection) model).removeModelListener(CoreServerConfigurationModel.class, this);
		else {
			// Cast model to correct type
			CoreServerConfigurationModel configModel = (CoreServerConfigurationModel) model;
			
			// Remove the config model from the map
			configModels.remove(configModel.getServerId());
		}
	}

	
}
