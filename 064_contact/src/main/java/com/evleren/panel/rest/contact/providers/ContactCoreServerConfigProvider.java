/*
 * Serves contact data for core servers over REST by following configuration models pushed through
 * a model client. The setters must run before startup, which subscribes to the top-level
 * configuration model. When that model arrives, the provider subscribes to each listed core
 * server's configuration model and registers itself as the "contact" resource. Per-server models
 * are kept in configModels by server id. A request under {serverId}/users resolves the id there
 * and gets a new ContactUserConfigProvider. modelUnavailable undoes these steps for each kind of
 * model.
 */
package com.evleren.panel.rest.contact.providers;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.contact.providers.user.ContactUserConfigProvider;
import com.evleren.panel.rest.service.IRestService;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactCoreServerConfigProvider implements ModelClient.ModelListener {

    private static final Logger logger = LoggerFactory.getLogger(ContactCoreServerConfigProvider.class);

    /**
     * The same id is used to register and to unregister, so both calls act on one resource entry.
     */
    private static final String REST_RESOURCE_ID = "contact";

    private IRestService restService;
    private ModelClient modelClient;
    private RequestClient requestClient;

    /**
     * Volatile because model callbacks write it while request threads read it. It is null until
     * the configuration model arrives and again after that model goes away.
     */
    private volatile ConfigurationModel configurationModel;
    /**
     * Keyed by server id. Callbacks put and remove entries while request threads read them, so the
     * map must allow concurrent access.
     */
    private final Map<String, CoreServerConfigurationModel> configModels = new ConcurrentHashMap<>();

    public ContactCoreServerConfigProvider() {
    }

    /**
     * Provider for the given list of core servers, as ContactRestResourceProvider makes it.
     */
    public ContactCoreServerConfigProvider(ConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }

    public void setRestService(IRestService restService) {
        this.restService = restService;
    }

    public void setModelClient(ModelClient modelClient) {
        this.modelClient = modelClient;
    }

    public void setRequestClient(RequestClient requestClient) {
        this.requestClient = requestClient;
    }

    /**
     * Calls modelClient, so setModelClient must have run first. Every later subscription starts
     * from the listener added here.
     */
    public void startup() {
        logger.info("Starting up");

        modelClient.addModelListener("com.evleren.panel.server.model.config", this);
    }

    public void shutdown() {
        logger.info("Shutting down");

        // Removes only the top-level listener. The per-server listeners are removed in
        // modelUnavailable when the configuration model goes away.
        modelClient.removeModelListener("com.evleren.panel.server.model.config", this);
    }

    @javax.ws.rs.Path("{serverId}/users")
    public ContactUserConfigProvider getContactUserConfigProvider(@PathParam("serverId") String serverId) {
        // A new subresource is built on each request and holds the server model found at lookup
        // time.
        return new ContactUserConfigProvider(getCoreServerConfigurationModel(serverId),requestClient);
    }

    /**
     * The id is checked against the top-level configuration first, so an unknown server id gets
     * 404. A request already running when the configuration model goes away also gets 404.
     */
    private CoreServerConfigurationModel getCoreServerConfigurationModel(String serverId) {
        // The volatile field is read once into a local, so the null check and the id check test
        // the same instance.
        ConfigurationModel currentConfigurationModel = configurationModel;
        if (currentConfigurationModel == null || !currentConfigurationModel.getCoreServerInstances().containsIndex("id", serverId))
            throw new ResourceInternalServerException("Failed to locate the core server with the given id", Response.Status.NOT_FOUND);

        CoreServerConfigurationModel coreServerConfigurationModel;
        try{
            coreServerConfigurationModel = configModels.get(serverId);
        }catch (Exception e) {
            throw new ResourceInternalServerException("Failed to get the core server configuration model", Response.Status.INTERNAL_SERVER_ERROR, e);
        }
        // The server may be listed in the configuration before its own model has arrived; for
        // example, id "s2" is listed but not yet in configModels, which gives 404.
        if (coreServerConfigurationModel == null)
            throw new ResourceInternalServerException("Failed to locate the core server configuration model", Response.Status.NOT_FOUND);
        return coreServerConfigurationModel;
    }

    @Override
    public void modelAvailable(String modelName, Model model) {
        // The branch is chosen by the runtime type of the model. Anything that is neither a
        // ConfigurationModel nor a collection is cast to CoreServerConfigurationModel.
        if(model instanceof ConfigurationModel) {
            this.configurationModel = (ConfigurationModel) model;
            // Each listener name is a fixed prefix plus the instance id, so id "s1" gives
            // "...model-s1". modelUnavailable builds the same names to remove them.
            for (CoreServerInstance coreServerInstance : configurationModel.getCoreServerInstances())
                modelClient.addModelListener("com.evleren.panel.server.core.config.model-" + coreServerInstance.getId(), this);

            // Registration comes after the per-server subscriptions, so the resource appears only
            // once a configuration is present.
            restService.registerResource(REST_RESOURCE_ID, this);
        } else if(model instanceof ConfigurationModelCollection) {
            ConfigurationModelCollection modelCollection = (ConfigurationModelCollection) model;
            modelCollection.addModelListener(CoreServerConfigurationModel.class, this);
        } else {
            CoreServerConfigurationModel coreServerConfigurationModel = (CoreServerConfigurationModel) model;
            // A later model with the same server id replaces the earlier entry.
            configModels.put(coreServerConfigurationModel.getServerId(), coreServerConfigurationModel);
        }
    }

    @Override
    public void modelUnavailable(String modelName, Model model) {
        if(model instanceof ConfigurationModel) {
            // The resource is unregistered before the per-server listeners are removed and
            // configurationModel is cleared. This keeps new requests from reading a null
            // configurationModel during teardown.
            restService.unregisterResource(REST_RESOURCE_ID);

            // Uses the stored configuration model's instance list and the same name prefix as
            // modelAvailable.
            for (CoreServerInstance coreServerInstance : configurationModel.getCoreServerInstances())
                modelClient.removeModelListener("com.evleren.panel.server.core.config.model-" + coreServerInstance.getId(), this);

            this.configurationModel = null;
        } else if(model instanceof ConfigurationModelCollection) {
            ConfigurationModelCollection modelCollection = (ConfigurationModelCollection) model;
            modelCollection.removeModelListener(CoreServerConfigurationModel.class, this);
        } else {
            CoreServerConfigurationModel configurationModel = (CoreServerConfigurationModel) model;
            // Once removed, requests for this server id get 404 from
            // getCoreServerConfigurationModel.
            configModels.remove(configurationModel.getServerId());
        }
    }
}
