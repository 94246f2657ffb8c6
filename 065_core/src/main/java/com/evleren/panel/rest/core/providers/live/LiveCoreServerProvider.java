/*
 * Serves core server instances from a configuration model that arrives asynchronously through
 * model listener callbacks, so every request first blocks until that model is present. When one
 * instance is found, the provider subscribes to that core server's model collection, waits for it,
 * and publishes the collection, its CoreServerModel and the server id as sub-resource properties,
 * which nested providers such as LiveUserProvider read back. modelAvailable is the only writer of
 * both models and sets the WaitableBoolean flags the waiting code blocks on. At most one
 * collection subscription is held at a time, and loading another first unloads the previous one.
 */
package com.evleren.panel.rest.core.providers.live;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.CoreServerModelCollection;
import com.evleren.panel.lib.util.WaitableBoolean;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;

import java.util.concurrent.TimeoutException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.osgi.service.component.ComponentContext;

public class LiveCoreServerProvider extends DefaultRestResourceProvider implements ModelClient.ModelListener
{
    /**
     * Wait limit passed to each waitUntilTrue and getModelSync call in this provider.
     */
    private static final long MODEL_TIMEOUT = 2000;

    /**
     * Injected through setModelClient and used by startup, so it must be set before the component
     * starts.
     */
    private ModelClient modelClient;

    private ConfigurationModel configModel;

    private CoreServerModelCollection coreServerModelCollection;
    /**
     * Set true by modelAvailable once the configuration model arrives; never reset here, so after
     * the first arrival waits return at once.
     */
    private final WaitableBoolean configModelAvailable = new WaitableBoolean();
    private final WaitableBoolean coreServerModelCollectionAvailable = new WaitableBoolean();
    /**
     * Listener key of the current collection subscription, or null when none is held;
     * unloadCoreServerModelCollection uses it as its guard.
     */
    private String coreServerModelCollectionKey;

    @Override
    public void startup(ComponentContext context)
    {
        super.startup(context);

        // From here on modelAvailable delivers the configuration model that generateResource waits
        // for.
        modelClient.addModelListener("com.evleren.panel.server.model.config", this);
    }

    @Override
    public void shutdown(ComponentContext context)
    {
        // Drops any collection subscription and its published properties while the listener key is
        // still known.
        unloadCoreServerModelCollection();

        modelClient.removeModelListener("com.evleren.panel.server.model.config", this);

        super.shutdown(context);
    }

    public void setModelClient(ModelClient modelClient)
    {
        this.modelClient = modelClient;
    }

    @Override
    protected Object generateResource(String queryValue, boolean byKey)
    {
        // Throws a 500 response if the configuration model has not arrived within the timeout or
        // the wait is interrupted.
        waitForMainServerConfigurationModel();

        if (queryValue == null)
        {
            // A collection request returns all instances and loads no core server model.
            return configModel.getCoreServerInstances().values();
        }

        // A by-key query matches the instance "slug", any other query its "id".
        String index = byKey ? "slug" : "id";

        CoreServerInstance coreServerInstance = configModel.getCoreServerInstances()
                .get(index, queryValue);

        if (coreServerInstance != null)
        {
            try
            {
                // Uses the instance's own id, so a slug query still builds the collection key from
                // the id.
                loadCoreServerModelCollection(coreServerInstance.getId());
            }
            catch (Exception e)
            {
                // Any load failure, including the TimeoutException from
                // loadCoreServerModelCollection, becomes a 500 response.
                throw new WebApplicationException("Failed to load core server model collection", e,
                        Response.Status.INTERNAL_SERVER_ERROR);
            }
        }

        // A null result means no instance matched; no collection is loaded in that case.
        return coreServerInstance;
    }

    private void waitForMainServerConfigurationModel()
    {
        try
        {
            // A false result means the flag did not become true before the timeout.
            if (!configModelAvailable.waitUntilTrue(MODEL_TIMEOUT))
            {
                throw new WebApplicationException("Timeout waiting for config model",
                        Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
        catch (InterruptedException e)
        {
            throw new WebApplicationException("Interrupted while waiting for config model",
                    Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Synchronized so that one request's unload-subscribe-wait sequence cannot interleave with
     * another's and mix up the key, flag and collection.
     */
    private synchronized void loadCoreServerModelCollection(String coreServerId) throws Exception
    {
        // Clearing first resets the availability flag, so the wait below only succeeds on a
        // callback for the new subscription.
        unloadCoreServerModelCollection();

        // For example, id "c1" gives "com.evleren.panel.server.core.model-c1".
        coreServerModelCollectionKey = "com.evleren.panel.server.core.model-" + coreServerId;

        modelClient.addModelListener(coreServerModelCollectionKey, this);

        if (!coreServerModelCollectionAvailable.waitUntilTrue(MODEL_TIMEOUT))
        {
            throw new TimeoutException("Timeout waiting for core server model collection");
        }

        addSubResourceProperty("com.evleren.panel.core.model.collection", coreServerModelCollection);
        // Fetches the CoreServerModel from the collection, waiting up to the same timeout.
        addSubResourceProperty("com.evleren.panel.core.model",
                coreServerModelCollection.getModelSync(CoreServerModel.class, MODEL_TIMEOUT));
        addSubResourceProperty("com.evleren.panel.core.id", coreServerId);
    }

    private synchronized void unloadCoreServerModelCollection()
    {
        // Does nothing when no collection has been loaded.
        if (coreServerModelCollectionKey != null)
        {
            modelClient.removeModelListener(coreServerModelCollectionKey, this);

            coreServerModelCollectionAvailable.setValue(false);

            coreServerModelCollection = null;
            coreServerModelCollectionKey = null;

            removeSubResourceProperty("com.evleren.panel.core.model.collection");
            removeSubResourceProperty("com.evleren.panel.core.model");
            removeSubResourceProperty("com.evleren.panel.core.id");
        }
    }

    @Override
    public void modelAvailable(String modelId, Model model)
    {
        // Models are told apart by type rather than by modelId, so each callback updates whichever
        // field matches its class.
        if (model instanceof ConfigurationModel)
        {
            configModel = (ConfigurationModel) model;
            configModelAvailable.setValue(true);
        }
        else if (model instanceof CoreServerModelCollection)
        {
            coreServerModelCollection = (CoreServerModelCollection) model;
            coreServerModelCollectionAvailable.setValue(true);
        }
    }

    @Override
    public void modelUnavailable(String modelId, Model model)
    {
    }
}
