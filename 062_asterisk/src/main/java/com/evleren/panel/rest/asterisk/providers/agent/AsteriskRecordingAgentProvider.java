/*
 * REST resource for the configuration of each Asterisk recording agent, meaning the remote agents
 * whose type is com.evleren.panel.asterisk.recording. The constructor subscribes to the per-agent
 * config model of every recording agent known at that point, and then to changes in the
 * remoteAgent collection so that later agents are subscribed as well. The model client delivers
 * models through modelAvailable and modelUnavailable, which maintain the configModels cache that
 * both GETs read. PUT validates the body, edits a copy of the cached model, and sends it as an
 * edit request to the agent. It waits at most five seconds for the reply. shutdown undoes both
 * kinds of subscription.
 */
package com.evleren.panel.rest.asterisk.providers.agent;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskRecordingAgentConfigModel;
import com.evleren.panel.lib.admin.asterisk.request.EditAsteriskRecAgentConfigRequest;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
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

public class AsteriskRecordingAgentProvider implements ModelClient.ModelListener, CollectionChangeListener
{
    private static final Logger logger = LoggerFactory.getLogger(AsteriskRecordingAgentProvider.class);

    private final ConfigurationModel configurationModel;
    private final ModelClient modelClient;
    private final RequestClient requestClient;

    /**
     * Cache of the latest config model per agent identifier, filled and emptied by model-client
     * callbacks. It is a ConcurrentHashMap because those callbacks and REST requests can touch it
     * at the same time.
     */
    private final Map<String, AsteriskRecordingAgentConfigModel> configModels = new ConcurrentHashMap<>();

    public AsteriskRecordingAgentProvider(final ConfigurationModel configurationModel, final ModelClient modelClient, 
                                          final RequestClient requestClient)
    {
        this.configurationModel = configurationModel;
        this.modelClient = modelClient;
        this.requestClient = requestClient;

        // Subscribes to the model named "com.evleren.panel.asterisk.recording.config-" plus each
        // identifier; the raw (Set) cast lets the result of getAll be used as a Set of
        // RemoteAgent.
        final Set<RemoteAgent> recordingAgents = (Set<RemoteAgent>) (Set) configurationModel.getRemoteAgents().getAll("type", "com.evleren.panel.asterisk.recording");
        for (final RemoteAgent recordingAgent : recordingAgents)
        {
            modelClient.addModelListener("com.evleren.panel.asterisk.recording.config-" + recordingAgent.getIdentifier(), this);
        }

        // Registered after the snapshot loop, so agents added later are picked up through
        // collectionChange.
        configurationModel.addCollectionChangeListener("remoteAgent", this);
    }

    public void shutdown()
    {
        // The collection listener is removed first, so no new model subscriptions are added while
        // the existing ones are being removed.
        configurationModel.removeCollectionChangeListener("remoteAgent", this);

        final Set<RemoteAgent> recordingAgents = (Set<RemoteAgent>) (Set) configurationModel.getRemoteAgents().getAll("type", "com.evleren.panel.asterisk.recording");
        for (final RemoteAgent recordingAgent : recordingAgents)
        {
            modelClient.removeModelListener("com.evleren.panel.asterisk.recording.config-" + recordingAgent.getIdentifier(), this);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<AsteriskRecordingAgentConfigModel> getAsteriskRecordingAgentConfigModels()
    {
        final ArrayList<AsteriskRecordingAgentConfigModel> agentConfigurations = new ArrayList<>();
        final Set<RemoteAgent> serverAgents = (Set<RemoteAgent>) (Set) configurationModel.getRemoteAgents().getAll("type", "com.evleren.panel.asterisk.recording");
        for (final RemoteAgent agent : serverAgents)
        {
            // An agent whose config model has not been delivered yet adds a null entry to the
            // list.
            agentConfigurations.add(getAsteriskRecordingAgentConfigModel(agent.getIdentifier()));
        }
        return agentConfigurations;
    }

    @GET
    @Path("{agentIdentifier}")
    @Produces(MediaType.APPLICATION_JSON)
    public AsteriskRecordingAgentConfigModel getAsteriskRecordingAgentConfigModel(final @PathParam("agentIdentifier") String agentIdentifier)
    {
        try
        {
            // ConcurrentHashMap rejects a null key with NullPointerException. The catch turns
            // that, or any other failure, into a 500 response; an unknown identifier simply
            // returns null.
            return configModels.get(agentIdentifier);
        }
        catch (Exception e)
        {
            logger.error("Failed to get asterisk recording agent configuration model for identifier {}", agentIdentifier);
            throw new ResourceInternalServerException("Failed to get asterisk recording agent configuration model", Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    @PUT
    @Path("{agentIdentifier}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateAsteriskRecordingAgentConfigModel(final @PathParam("agentIdentifier") String agentIdentifier, final AsteriskRecordingAgentConfigModel config)
    {
        // Validation runs before the lookup, so an invalid body for an unknown agent yields 412
        // rather than 404.
        verifyAsteriskRecordingAgentConfigModel(config);
        final AsteriskRecordingAgentConfigModel cachedConfig = getAsteriskRecordingAgentConfigModel(agentIdentifier);
        if (cachedConfig == null)
        {
            // Thrown outside the try block below, so it reaches the client as 404 instead of being
            // rewrapped as 500.
            throw new ResourceInternalServerException("No asterisk recording agent configuration model found", Response.Status.NOT_FOUND);
        }
        // The edit is applied to a copy, so the cached model keeps its values; only the four
        // editable fields are taken from the request body.
        final AsteriskRecordingAgentConfigModel configCopy = (AsteriskRecordingAgentConfigModel) cachedConfig.copy();
        configCopy.setRootPath(config.getRootPath());
        configCopy.setResourceHost(config.getResourceHost());
        configCopy.setResourceExtension(config.getResourceExtension());
        configCopy.setFileNameMask(config.getFileNameMask());

        // Each agent has its own request endpoint, named by suffixing its identifier.
        final String requestModelName = "com.evleren.panel.asterisk.recording.config.request-" + agentIdentifier;
        try
        {
            final Future<?> future = requestClient.send(requestModelName, new EditAsteriskRecAgentConfigRequest(configCopy), null);
            // Blocks for at most 5 seconds. A TimeoutException, an interruption or an execution
            // failure all fall into the catch below.
            final Reply reply = (Reply) future.get(5, TimeUnit.SECONDS);
            if (reply.getException() != null)
            {
                // Rethrows the agent's reported failure, so it takes the same path as a sending
                // failure and ends as a 500.
                throw reply.getException();
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to send request to edit the recording agent config", e);
            throw new ResourceInternalServerException("Failed to send request to edit the s agent config", Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    private void verifyAsteriskRecordingAgentConfigModel(final AsteriskRecordingAgentConfigModel config)
    {
        // Each of the four fields must be non-null and non-empty. The first one that fails gives
        // 412 PRECONDITION_FAILED; a value made only of spaces passes.
        if (config.getRootPath() == null || config.getRootPath().equals(""))
        {
            throw new ResourceInternalServerException("No rootPath provided", Response.Status.PRECONDITION_FAILED);
        }
        if (config.getResourceHost() == null || config.getResourceHost().equals(""))
        {
            throw new ResourceInternalServerException("No resourceHost provided", Response.Status.PRECONDITION_FAILED);
        }
        if (config.getResourceExtension() == null || config.getResourceExtension().equals(""))
        {
            throw new ResourceInternalServerException("No resourceExtension provided", Response.Status.PRECONDITION_FAILED);
        }
        if (config.getFileNameMask() == null || config.getFileNameMask().equals(""))
        {
            throw new ResourceInternalServerException("No fileNameMask provided", Response.Status.PRECONDITION_FAILED);
        }
    }

    public void modelAvailable(final String modelName, final Model model)
    {
        final AsteriskRecordingAgentConfigModel agentConfig = (AsteriskRecordingAgentConfigModel) model;
        // Keyed by the model's own identifier, which is the key the GET and PUT paths look up.
        configModels.put(agentConfig.getIdentifier(), agentConfig);
    }

    public void modelUnavailable(final String modelName, final Model model)
    {
        final AsteriskRecordingAgentConfigModel agentConfig = (AsteriskRecordingAgentConfigModel) model;
        // Drops the cached entry, so later GETs for this agent return null and PUT answers 404.
        configModels.remove(agentConfig.getIdentifier());        
    }

    @Override
    public void collectionChange(CollectionChangeEvent event)
    {
        final RemoteAgent remoteAgent = (RemoteAgent) event.getValue();
        // Changes to remote agents of any other type are ignored.
        if (remoteAgent.getType().equals("com.evleren.panel.asterisk.recording"))
        {
            final String modelName = "com.evleren.panel.asterisk.recording.config-" + remoteAgent.getIdentifier();
            if (event.getType() == CollectionChangeEvent.Type.ADD)
            {
                modelClient.addModelListener(modelName, this);
            }
            else
            {
                // Any event type other than ADD unsubscribes from that agent's config model.
                modelClient.removeModelListener(modelName, this);
            }
        }
    }
}
