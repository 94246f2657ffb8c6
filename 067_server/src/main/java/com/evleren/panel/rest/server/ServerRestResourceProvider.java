/*
 * Publishes a REST resource under the id "server" while the configuration model is available, and
 * withdraws it when that model goes away or the component deactivates. activate subscribes this
 * object to the configuration model id, so the model client must already be set. From then on,
 * modelAvailable wraps the model in a ConfigurationModelProvider and registers it, and
 * modelUnavailable unregisters it. The last activated instance is kept in a static field for
 * getInstance.
 */
package com.evleren.panel.rest.server;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.server.providers.ConfigurationModelProvider;
import com.evleren.panel.rest.service.IRestService;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRestResourceProvider implements ModelClient.ModelListener
{
    /**
     * Set in activate and cleared in deactivate, so getInstance returns null while the component
     * is inactive.
     */
    private static ServerRestResourceProvider instance;

    private ModelClient modelClient;
    private RequestClient requestClient;

    private IRestService restService;

    /**
     * Replaced on each modelAvailable and nulled on modelUnavailable or deactivate, so callers of
     * getConfigurationModelProvider must handle null.
     */
    private ConfigurationModelProvider configurationModelProvider;

    private static final String RESOURCE_ID = "server";

    private static final Logger logger = LoggerFactory.getLogger(ServerRestResourceProvider.class);

    public static ServerRestResourceProvider getInstance()
    {
        return instance;
    }

    public void bindRestService(IRestService restService)
    {
        logger.debug("Binding REST service");
        this.restService = restService;
    }

    public void setModelClient(ModelClient modelClient)
    {
        this.modelClient = modelClient;
    }

    public void setRequestClient(RequestClient requestClient)
    {
        this.requestClient = requestClient;
    }

    public void activate(ComponentContext componentContext) throws Exception
    {
        logger.debug("Activating server REST resource provider service");
        instance = this;

        // Callbacks can run from here on, and they use restService and requestClient, so both
        // should be bound before activation.
        modelClient.addModelListener("com.evleren.panel.server.model.config", this);
    }

    public void deactivate(ComponentContext componentContext)
    {
        logger.debug("Deactivating server REST resource provider service");
        modelClient.removeModelListener("com.evleren.panel.server.model.config", this);
        // Unregisters the id even if no model ever arrived.
        restService.unregisterResource(RESOURCE_ID);
        configurationModelProvider = null;
        instance = null;
    }

    public ConfigurationModelProvider getConfigurationModelProvider()
    {
        return configurationModelProvider;
    }

    @Override
    public void modelAvailable(String modelId, Model model)
    {
        // The cast requires the delivered model to be a ConfigurationModel; any other type throws
        // ClassCastException. Each call builds a new provider that takes over the same resource
        // id.
        configurationModelProvider = new ConfigurationModelProvider((ConfigurationModel)model, requestClient);
        restService.registerResource(RESOURCE_ID, configurationModelProvider);
    }

    @Override
    public void modelUnavailable(String modelId, Model model)
    {
        restService.unregisterResource(RESOURCE_ID);
        configurationModelProvider = null;
    }
}
