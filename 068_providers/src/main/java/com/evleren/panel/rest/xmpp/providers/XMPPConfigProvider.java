/*
 * Publishes each core server's XMPP connection configuration as a REST resource registered under
 * "xmpp", using models pushed through the model client. startup subscribes to the server
 * configuration model. When that model arrives, modelAvailable stores it, subscribes to each
 * server's configuration key and only then registers the resource, so handlers run while a
 * ConfigurationModel is held. Core server models and XMPP models that arrive later are cached in
 * two concurrent maps keyed by server id; the GET handlers and the profiles child resource read
 * from these maps. Updates are validated, merged onto a copy of the cached model and sent as an
 * edit request to that server, waiting a bounded time for the reply.
 */
package com.evleren.panel.rest.xmpp.providers;

import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPConfigurationModel;
import com.evleren.panel.lib.admin.chat.xmpp.request.XMPPConfigurationEditRequest;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.service.IRestService;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves two roles: it is the model listener and also the object registered as the
 * REST resource.
 */
public class XMPPConfigProvider implements ModelClient.ModelListener {
	
	private static final Logger logger = LoggerFactory.getLogger(XMPPConfigProvider.class);
    private static final String REST_RESOURCE_ID = "xmpp";
    /**
     * Number of seconds the update handler waits on the reply future; a timeout surfaces in its
     * catch block and becomes a 500.
     */
    private static final long REQUEST_TIMEOUT = 5;

    private IRestService restService;
    private ModelClient modelClient;
    private RequestClient requestClient;

	/**
	 * Assigned and cleared only in the listener callbacks. The resource is registered after this
	 * is assigned and unregistered before it is cleared, and the handlers read it without checking
	 * for null.
	 */
	private ConfigurationModel configurationModel;
    /**
     * Core server configuration models keyed by getServerId. Concurrent maps let the callbacks
     * change entries while request handlers read them without locking.
     */
    private final Map<String, CoreServerConfigurationModel> configModels = 
    		new ConcurrentHashMap<String, CoreServerConfigurationModel>();
    /**
     * XMPP models keyed by getCoreServerId. A known server whose XMPP model has not arrived has no
     * entry, so a lookup for it returns null.
     */
    private final Map<String, XMPPConfigurationModel> xmppConfigModels = 
    		new ConcurrentHashMap<String, XMPPConfigurationModel>();

    /* Dependency Injection BEGIN */
    public void setRestService(IRestService restService) {
        this.restService = restService;
    }

    public void setModelClient(ModelClient modelClient) {
        this.modelClient = modelClient;
    }

    public void setRequestClient(RequestClient requestClient) {
        this.requestClient = requestClient;
    }
    /* Dependency Injection END */
	
	/**
     * Starts up the component, registering listeners.
     */
    public void startup() {
        logger.info("Starting up");
        // Subscribing to this top-level key starts the chain in modelAvailable; until this runs,
        // no resource is ever registered.
        modelClient.addModelListener("com.evleren.panel.server.model.config", this);
    }

    /**
     * Shuts down the component, removing listeners.
     */
    public void shutdown() {
        logger.info("Shutting down");
        // Removes only the top-level subscription; the per-server subscriptions are removed in
        // modelUnavailable.
        modelClient.removeModelListener("com.evleren.panel.server.model.config", this);
    }
    
    /******** GET /xmpp *********/
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<XMPPConfigurationModel> getXMPPConfigurationModels() {
    	ArrayList<XMPPConfigurationModel> xmppConfigurationModels = 
    			new ArrayList<XMPPConfigurationModel>();
    	// Adds one entry per core server instance, in the collection's iteration order. Each entry
    	// goes through the id handler, so a server with no cached XMPP model adds a null entry
    	// instead of being skipped.
    	for (CoreServerInstance coreServerInstance :
    		 configurationModel.getCoreServerInstances()) {
    		xmppConfigurationModels.add(getXMPPConfigurationModel(coreServerInstance.getId()));
    	}
    	return xmppConfigurationModels;
    }
    
    /******** GET /xmpp/getBySlug/{slug} *********/
    @GET
    @Path("getBySlug/{slug}")
    @Produces(MediaType.APPLICATION_JSON)
    public XMPPConfigurationModel getXMPPConfigurationModelBySlug(
    		@PathParam("slug") String slug) {
    	// The slug lookup throws a 404 for an unknown slug, so the id handler only receives ids
    	// that resolved.
    	return getXMPPConfigurationModel(getCoreServerIdBySlug(slug));
    }
    
    /******** GET /xmpp/{serverId} *********/
    @GET
    @Path("{serverId}")
    @Produces(MediaType.APPLICATION_JSON)
    public XMPPConfigurationModel getXMPPConfigurationModel(
    		@PathParam("serverId") String serverId) {
        // Unknown ids get a 404 before the cache is read. A known id with no cached model returns
        // null.
        if (!configurationModel.getCoreServerInstances().containsIndex("id", serverId)) {
            throw new ResourceInternalServerException(
            		"Failed to locate the core server with the given id", Response.Status.NOT_FOUND);
        }
        try {
            return xmppConfigModels.get(serverId);
        } catch (Exception e) {
            throw new ResourceInternalServerException(
            		"Failed to get the xmpp configuration model", 
            		Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }
    
    /******** Child-Resource /xmpp/getBySlug/{slug}/profiles *********/
    @Path("getBySlug/{slug}/profiles")
    public XMPPProfileConfigProvider getXMPPProfileConfigProviderBySlug(
    		@PathParam("slug") String slug) {
    	return getXMPPProfileConfigProvider(getCoreServerIdBySlug(slug));
    }
    
    /******** Child-Resource /xmpp/{serverId}/profiles *********/
    @Path("{serverId}/profiles")
    public XMPPProfileConfigProvider getXMPPProfileConfigProvider(
    		@PathParam("serverId") String serverId) {
        if (!configurationModel.getCoreServerInstances().containsIndex("id", serverId)) {
            throw new ResourceInternalServerException(
            		"Failed to locate the core server with the given id", Response.Status.NOT_FOUND);
        }
        // The instance exists, but its core configuration model has not arrived yet or has been
        // removed; this case also becomes a 404.
        CoreServerConfigurationModel coreServerConfigurationModel = configModels.get(serverId);
        if (coreServerConfigurationModel == null) {
            throw new ResourceInternalServerException(
            		"Failed to locate the core server configuration model", Response.Status.NOT_FOUND);
        }
        try {
            // Builds a new child resource for each request, wrapping the cached core model and the
            // shared request client.
            return new XMPPProfileConfigProvider(
            		coreServerConfigurationModel, requestClient);
        } catch (Exception e) {
            throw new ResourceInternalServerException(
            		"Failed to get the core server configuration model", 
            		Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    /******** PUT /xmpp/getBySlug/{slug} *********/
    @PUT
    @Path("getBySlug/{slug}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateXMPPConfigModelBySlug(
    		@PathParam("slug") String slug,
    		final XMPPConfigurationModel xmppConfigurationModel) {
    	updateXMPPConfigModel(getCoreServerIdBySlug(slug), xmppConfigurationModel);
    }
    
    /******** PUT /xmpp/{serverId} *********/
    @PUT
    @Path("{serverId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateXMPPConfigModel(
    		@PathParam("serverId") String serverId,
    		final XMPPConfigurationModel xmppConfigurationModel) {
    	// Validation runs first, so an incomplete body gets a 412 before any lookup happens.
    	verifyXMPPConfigModel(xmppConfigurationModel);
    	
    	// Get the existing XMPPConfigurationModel and merge changes
    	XMPPConfigurationModel existingModel = getXMPPConfigurationModel(serverId);
    	// Because of the GET handler, an unknown id has already produced a 404. Null here means
    	// the server is known but has no cached XMPP model, and that is reported as a 500.
    	if (existingModel == null) {
    		throw new ResourceInternalServerException(
    				"Failed to get the xmpp configuration model",
    				Response.Status.INTERNAL_SERVER_ERROR);
    	}
    	// Edits go onto a copy, so the cached model does not change; a map entry is replaced only
    	// when modelAvailable receives a new model.
    	XMPPConfigurationModel xmppConfigurationModelCopy = existingModel.copy();
    	
    	// Copy only the editable properties onto the existing model
    	xmppConfigurationModelCopy.setServerHost(
    			xmppConfigurationModel.getServerHost());
    	// Only server host, port, domain, resource and the untrusted-certificate flag come from
    	// the body; every other field keeps its cached value.
    	xmppConfigurationModelCopy.setServerPort(
    			xmppConfigurationModel.getServerPort());
    	xmppConfigurationModelCopy.setDomain(
    			xmppConfigurationModel.getDomain());
    	xmppConfigurationModelCopy.setResource(
    			xmppConfigurationModel.getResource());
    	xmppConfigurationModelCopy.setAcceptUntrustedCerts(
    			xmppConfigurationModel.isAcceptUntrustedCerts());
    	
    	try {
            XMPPConfigurationEditRequest request = 
            		new XMPPConfigurationEditRequest(xmppConfigurationModelCopy);
        	// The address is the request key with the server id appended, for example id "a1"
        	// gives "...config.request-a1".
        	Future<Reply> future = requestClient.send(
        			"com.evleren.panel.chat.xmpp.config.request-" + serverId, request, null);
        	// A timeout, an interruption, or an exception carried in the reply all land in the
        	// catch block and become a 500 with the cause attached. Exceptions thrown before the
        	// try keep their own status.
        	Reply reply = future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
            if (reply.getException() != null) {
          		// Rethrowing the remote exception sends remote failures through the same logging
          		// and 500 mapping.
          		throw reply.getException();
            }
        }
        catch (Exception e) {
        	logger.error("Failed to update xmpp configuration", e);
            throw new ResourceInternalServerException(
            		"Failed to update xmpp configuration", 
            		Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }
    
    /**
     * The server host must be non-null and non-empty. Domain and resource only have to be
     * non-null, so empty strings pass. Port and the certificate flag are not checked.
     */
    private void verifyXMPPConfigModel(
    		XMPPConfigurationModel xmppConfigurationModel) {
    	if (xmppConfigurationModel.getServerHost() == null ||
    			xmppConfigurationModel.getServerHost().isEmpty()) {
    		throw new ResourceInternalServerException(
    				"No serverHost provided", Response.Status.PRECONDITION_FAILED);
    	}
    	if (xmppConfigurationModel.getDomain() == null) {
    		throw new ResourceInternalServerException(
    				"No domain provided", Response.Status.PRECONDITION_FAILED);
    	}
    	if (xmppConfigurationModel.getResource() == null) {
    		throw new ResourceInternalServerException(
    				"No resource provided", Response.Status.PRECONDITION_FAILED);
    	}
    }
    
    private String getCoreServerIdBySlug(String slug) {
    	// Matches on the instance collection's "slug" index; a null result means no instance has
    	// that slug.
    	CoreServerInstance coreServerInstance =
    			configurationModel.getCoreServerInstances().get("slug", slug);
    	if (coreServerInstance == null) {
            throw new ResourceInternalServerException(
            		"Failed to locate the core server", Response.Status.NOT_FOUND);
    	}
    	return coreServerInstance.getId();
    }

    /******** Model Listeners *********/
    /* (non-Javadoc)
     * @see com.evleren.panel.lib.communication.mtl.ModelClient.ModelListener#modelAvailable(java.lang.String, com.evleren.panel.lib.communication.mtl.api.Model)
     */
    @Override
    public void modelAvailable(String key, Model model) {
        // Dispatches on the model type. A model that is none of the first three types reaches the
        // last branch and is cast to XMPPConfigurationModel.
        if (model instanceof ConfigurationModel) {
            configurationModel = (ConfigurationModel) model;
            for (CoreServerInstance coreServer : configurationModel.getCoreServerInstances()) {
                // Adds a subscription per core server id, appended to the configuration key, so
                // that server's models can reach this listener.
                modelClient.addModelListener("com.evleren.panel.server.core.config.model-"
                    + coreServer.getId(), this);
            }
            // Registration comes last, so the resource is only reachable once configurationModel
            // and the subscriptions are in place.
            restService.registerResource(REST_RESOURCE_ID, this);
        } else if (model instanceof ConfigurationModelCollection) {
            ConfigurationModelCollection collection = (ConfigurationModelCollection) model;
            // Registers this listener for the two model classes that the last two branches cache.
            collection.addModelListener(CoreServerConfigurationModel.class, this);
            collection.addModelListener(XMPPConfigurationModel.class, this);
        } else if (model instanceof CoreServerConfigurationModel) {
            CoreServerConfigurationModel configModel = (CoreServerConfigurationModel) model;
            // A later model with the same server id replaces the earlier one in the map.
            this.configModels.put(configModel.getServerId(), configModel);
        } else {
        	XMPPConfigurationModel coreServerModel = (XMPPConfigurationModel) model;
            this.xmppConfigModels.put(coreServerModel.getCoreServerId(), coreServerModel);
        }
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.lib.communication.mtl.ModelClient.ModelListener#modelUnavailable(java.lang.String, com.evleren.panel.lib.communication.mtl.api.Model)
     */
    @Override
    public void modelUnavailable(String key, Model model) {
        // Reverses modelAvailable. The resource is unregistered first, and the subscriptions are
        // removed using the stored model's instances, not the model passed in. The cached maps are
        // not cleared in this branch.
        if (model instanceof ConfigurationModel) {
            restService.unregisterResource(REST_RESOURCE_ID);
            for (CoreServerInstance coreServer : configurationModel.getCoreServerInstances()) {
                modelClient.removeModelListener("com.evleren.panel.server.core.config.model-"
                    + coreServer.getId(), this);
            }
            configurationModel = null;
        } else if (model instanceof ConfigurationModelCollection) {
            ConfigurationModelCollection collection = (ConfigurationModelCollection) model;
            collection.removeModelListener(CoreServerConfigurationModel.class, this);
            collection.removeModelListener(XMPPConfigurationModel.class, this);
        } else if (model instanceof CoreServerConfigurationModel) {
            CoreServerConfigurationModel configModel = (CoreServerConfigurationModel) model;
            // Removes the entry by the same key modelAvailable used when adding it.
            this.configModels.remove(configModel.getServerId());
        } else {
            XMPPConfigurationModel coreServerModel = (XMPPConfigurationModel) model;
            // Removes the entry by getCoreServerId, matching how it was added.
            this.xmppConfigModels.remove(coreServerModel.getCoreServerId());
        }
    }
}
