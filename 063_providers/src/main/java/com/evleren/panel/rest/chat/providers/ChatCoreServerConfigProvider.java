/*
 * Serves each core server's chat configuration over REST, using models pushed by the model client.
 * Startup subscribes to the global configuration model. When that model arrives, the class
 * subscribes to each core server's config model and then registers itself as the "chat" REST
 * resource. Each collection that arrives gets a listener for chat models, and each chat model
 * received is cached by core server id. Reads return cached models; a write copies the cached
 * model, applies the new driver id and sends an edit request to that server, waiting up to five
 * seconds for the reply.
 */
package com.evleren.panel.rest.chat.providers;

import com.evleren.panel.lib.admin.chat.model.ChatConfigurationModel;
import com.evleren.panel.lib.admin.chat.request.ChatConfigurationEditRequest;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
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
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatCoreServerConfigProvider implements ModelClient.ModelListener
{
    private static final Logger logger = LoggerFactory.getLogger(ChatCoreServerConfigProvider.class);

    private static final String REST_RESOURCE_ID = "chat";

    /**
     * In seconds, since it is passed with TimeUnit.SECONDS when waiting for the edit reply.
     */
    private static final long REQUEST_TIMEOUT = 5;

    private IRestService restService;
    private ModelClient modelClient;
    private RequestClient requestClient;
    /**
     * Set when the global model arrives and cleared when it goes away; the REST methods
     * dereference it, so they depend on the resource being registered only while this is non-null.
     */
    private ConfigurationModel configurationModel;
    /**
     * Written by model callbacks while REST handlers read it; keyed by core server id.
     */
    private final Map<String, ChatConfigurationModel> configModels = new ConcurrentHashMap<>();


    public void setRestService(IRestService restService)
    {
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


    /**
     * The setters must have run first; this registration is what later drives modelAvailable.
     */
    public void startup()
    {
        logger.info("Starting up");
        modelClient.addModelListener("com.evleren.panel.server.model.config", this);
    }


    public void shutdown()
    {
        logger.info("Shutting down");
        modelClient.removeModelListener("com.evleren.panel.server.model.config", this);
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<ChatConfigurationModel> getChatConfigurationModels()
    {
        ArrayList<ChatConfigurationModel> chatConfigs = new ArrayList<ChatConfigurationModel>();
        // Gives one entry per known core server, in instance order; an entry is null if that
        // server's chat model has not arrived yet.
        for (CoreServerInstance server : configurationModel.getCoreServerInstances())
        {
            chatConfigs.add(getChatConfigurationModel(server.getId()));
        }
        return chatConfigs;
    }

    @GET
    @Path("getBySlug/{slug}")
    @Produces(MediaType.APPLICATION_JSON)
    public ChatConfigurationModel getChatConfigurationModelBySlug(@PathParam("slug") String slug)
    {
        return getChatConfigurationModel(getCoreServerIdBySlug(slug));
    }


    @GET
    @Path("{serverId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ChatConfigurationModel getChatConfigurationModel(@PathParam("serverId") String serverId)
    {
        // An unknown id gives 404, while a known server with no cached chat model returns null.
        if (!configurationModel.getCoreServerInstances().containsIndex("id", serverId))
        {
            throw new ResourceInternalServerException("Failed to locate the core server with the given id", Status.NOT_FOUND);
        }

        return configModels.get(serverId);
    }


    @PUT
    @Path("getBySlug/{slug}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateChatConfigModelBySlug(@PathParam("slug") String slug, ChatConfigurationModel chatConfigModel)
    {
        updateChatConfigModel(getCoreServerIdBySlug(slug), chatConfigModel);
    }


    @PUT
    @Path("{serverId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateChatConfigModel(@PathParam("serverId") String serverId, ChatConfigurationModel chatConfigModel)
    {
        verifyChatConfigModel(chatConfigModel);

        // Reusing the lookup means an unknown id fails with 404 before any request is sent.
        ChatConfigurationModel currentChatConfigModel = getChatConfigurationModel(serverId);
        if (currentChatConfigModel == null)
        {
            throw new ResourceInternalServerException("Chat configuration for the core server is not available", Status.SERVICE_UNAVAILABLE);
        }

        // Copy the instance to modify it
        ChatConfigurationModel newChatConfigModel = currentChatConfigModel.copy();
        // Only selectedChatDriverId is taken from the request body; every other field keeps its
        // current value.
        newChatConfigModel.setSelectedChatDriverId(chatConfigModel.getSelectedChatDriverId());

        try
        {
            ChatConfigurationEditRequest request = new ChatConfigurationEditRequest(newChatConfigModel);
            // The topic is suffixed with the server id, and get blocks for at most REQUEST_TIMEOUT
            // seconds; a timeout throws and is handled by the catch below.
            Reply reply = requestClient.send("com.evleren.panel.chat.config.request-" + serverId, request, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
            if (reply.getException() != null)
            {
                // Rethrowing the remote failure lets it be logged and wrapped the same way as
                // local failures.
                throw reply.getException();
            }
        }
        catch (Exception ex)
        {
            logger.error("Failed to update chat configuration", ex);
            // Any failure, including a timeout or interruption, reaches the client as a 500.
            throw new ResourceInternalServerException("Failed to update chat configuration", Status.INTERNAL_SERVER_ERROR, ex);
        }
    }


    /*
     * Checks if the request model contains the required fields.
     */
    private void verifyChatConfigModel(ChatConfigurationModel chatConfigurationModel)
    {
        // A null or empty id is rejected with 412 before the server lookup, so an invalid body
        // fails even for an unknown server.
        if (chatConfigurationModel.getSelectedChatDriverId() == null || chatConfigurationModel.getSelectedChatDriverId().isEmpty())
        {
            throw new ResourceInternalServerException("No selectedChatDriverId provided", Status.PRECONDITION_FAILED);
        }
    }


    private String getCoreServerIdBySlug(String slug)
    {
        // Matches on the instance's "slug" field; with no match the caller gets 404.
        CoreServerInstance coreServerInstance = configurationModel.getCoreServerInstances().get("slug", slug);
        if (coreServerInstance == null)
        {
            throw new ResourceInternalServerException("Failed to locate the core server", Status.NOT_FOUND);
        }

        return coreServerInstance.getId();
    }


    @Override
    public void modelAvailable(String modelId, Model data)
    {
        // Models are dispatched by type, and anything that is neither kind is cast as a chat
        // model.
        if (data instanceof ConfigurationModel)
        {
            configurationModel = (ConfigurationModel)data;

            for (CoreServerInstance coreServerInstance : configurationModel.getCoreServerInstances())
            {
                modelClient.addModelListener("com.evleren.panel.server.core.config.model-" + coreServerInstance.getId(), this);
            }

            // Registration comes after configurationModel is assigned, so REST calls never see it
            // null.
            restService.registerResource(REST_RESOURCE_ID, this);
        }
        else if (data instanceof ConfigurationModelCollection)
        {
            ((ConfigurationModelCollection)data).addModelListener(ChatConfigurationModel.class, this);
        }
        else
        {
            // A later model for the same core server replaces the earlier one.
            ChatConfigurationModel chatConfigModel = (ChatConfigurationModel)data;
            configModels.put(chatConfigModel.getCoreServerId(), chatConfigModel);
        }
    }


    @Override
    public void modelUnavailable(String modelId, Model data)
    {
        if (data instanceof ConfigurationModel)
        {
            // Unregistering first stops new REST calls before configurationModel is cleared below.
            restService.unregisterResource(REST_RESOURCE_ID);

            // Iterates the stored model rather than data, so the listeners removed are the ones
            // added in modelAvailable.
            for (CoreServerInstance coreServerInstance : configurationModel.getCoreServerInstances())
            {
                modelClient.removeModelListener("com.evleren.panel.server.core.config.model-" + coreServerInstance.getId(), this);
            }

            configurationModel = null;
        }
        else if (data instanceof ConfigurationModelCollection)
        {
            ((ConfigurationModelCollection)data).removeModelListener(ChatConfigurationModel.class, this);
        }
        else
        {
            ChatConfigurationModel chatConfigModel = (ChatConfigurationModel)data;
            configModels.remove(chatConfigModel.getCoreServerId());
        }
    }

}
