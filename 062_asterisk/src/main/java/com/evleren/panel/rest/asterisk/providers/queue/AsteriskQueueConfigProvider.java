/*
 * Exposes Asterisk queue configurations as a JSON REST resource. Reads come straight from the
 * queue index in the inherited asteriskConfigurationModel, looked up by its "id" or "identifier"
 * key. Writes are first checked by verifyQueueConfig and by uniqueness checks against that same
 * index. They are then wrapped in create, edit or delete request objects and handed to the
 * inherited sendAndProcessRequest. An update edits a copy of the stored entry rather than the
 * stored object itself.
 */
package com.evleren.panel.rest.asterisk.providers.queue;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.asterisk.providers.BaseAsteriskProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class AsteriskQueueConfigProvider extends BaseAsteriskProvider {

    /**
     * Only hands the server model, configuration model and request client to the base provider.
     */
    public AsteriskQueueConfigProvider(CoreServerConfigurationModel serverModel, AsteriskConfigurationModel configurationModel, RequestClient requestClient) {
        super(serverModel, configurationModel, requestClient);
    }

    /**
     * Get All Queue Configurations
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public ArrayList<AsteriskQueueConfiguration> getAsteriskQueueConfigurations() {
        // Builds a new list from the index values, so a caller changing the returned list does not
        // change the index.
        return new ArrayList<>(asteriskConfigurationModel.getQueues().values());
    }

    /**
     * Get Queue Configuration
     */
    @GET
    @Path("{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public AsteriskQueueConfiguration getAsteriskQueueConfiguration(@PathParam("id") String queueConfigurationID) {
        // A null result means no entry has this id. That case is reported with a NOT_FOUND status,
        // which the update and delete handlers reuse through this method.
        AsteriskQueueConfiguration asteriskQueueConfiguration = asteriskConfigurationModel.getQueues().get("id", queueConfigurationID);
        if (asteriskQueueConfiguration == null) {
            throw new ResourceInternalServerException("An queue with the given id does not exist", Response.Status.NOT_FOUND);
        }

        return asteriskQueueConfiguration;
    }

    /**
     * Add new queue configuration
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addNewQueueConfiguration(@Context UriInfo uriInfo, AsteriskQueueConfiguration asteriskQueueConfiguration) {
        // Validation runs before the conflict checks, so a body that lacks a field gets
        // PRECONDITION_FAILED even if its id is already taken.
        verifyQueueConfig(asteriskQueueConfiguration);

        if (asteriskConfigurationModel.getQueues().containsIndex("id", asteriskQueueConfiguration.getId())) {
            throw new ResourceInternalServerException("An queue with the given id already exists", Response.Status.CONFLICT);
        }

        // Both id and identifier must be unseen. The create is then sent expecting status 201,
        // with a location made of the request's absolute path plus the new id, for example
        // ".../queues" and "q1" give ".../queues/q1".
        if (asteriskConfigurationModel.getQueues().containsIndex("identifier", asteriskQueueConfiguration.getIdentifier())) {
            throw new ResourceInternalServerException("An queue with the given identifier already exists", Response.Status.CONFLICT);
        }

        // Send request to server
        return sendAndProcessRequest(new AsteriskQueueConfigurationCreateRequest(asteriskQueueConfiguration), 201, uriInfo.getAbsolutePathBuilder().path(asteriskQueueConfiguration.getId()).build());
    }

    /**
     * Update a given queue configuration
     */
    @PUT
    @Path("{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    public void updateAsteriskQueueConfiguration(@PathParam("id") String queueConfigurationID, AsteriskQueueConfiguration queueConfiguration) {
        verifyQueueConfig(queueConfiguration);

        // Check if another queue already uses the identifier
        AsteriskQueueConfiguration existing = asteriskConfigurationModel.getQueues().get("identifier", queueConfiguration.getIdentifier());
        // A match on the same id is the queue keeping its own identifier. For example, with queue
        // "a" holding identifier "sales", a PUT to "a" with "sales" passes, while a PUT to "b"
        // with "sales" gets CONFLICT. This check runs before the lookup by id, so an unknown id
        // whose identifier is taken gets CONFLICT rather than NOT_FOUND.
        if (existing != null && !existing.getId().equals(queueConfigurationID)) {
            throw new ResourceInternalServerException("An queue with the given identifier already exists", Response.Status.CONFLICT);
        }

        // Get current config
        AsteriskQueueConfiguration asteriskQueueConfiguration = getAsteriskQueueConfiguration(queueConfigurationID).copy();
        // These five fields are the only ones taken from the body; the id and any other fields
        // keep the values of the stored entry, whose copy was made just above.
        asteriskQueueConfiguration.setEnabled(queueConfiguration.isEnabled());
        asteriskQueueConfiguration.setIdentifier(queueConfiguration.getIdentifier());
        asteriskQueueConfiguration.setDisplayName(queueConfiguration.getDisplayName());
        asteriskQueueConfiguration.setDestinationContext(queueConfiguration.getDestinationContext());
        asteriskQueueConfiguration.setDestinationExtension(queueConfiguration.getDestinationExtension());

        // Send update request
        sendAndProcessRequest(new AsteriskQueueConfigurationEditRequest(asteriskQueueConfiguration));
    }

    /**
     * Delete a given queue configuration
     */
    @DELETE
    @Path("{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    public void deleteAsteriskQueueConfiguration(@PathParam("id") String queueConfigurationID) {
        // Get existing queue
        AsteriskQueueConfiguration asteriskQueueConfiguration = getAsteriskQueueConfiguration(queueConfigurationID);
        // The delete request takes a set, so the single queue found above (or a NOT_FOUND already
        // thrown) becomes a one-element set.
        Set<AsteriskQueueConfiguration> asteriskQueueConfigurations = new HashSet<>();
        asteriskQueueConfigurations.add(asteriskQueueConfiguration);

        // Send delete request
        sendAndProcessRequest(new AsteriskQueueConfigurationDeleteRequest(asteriskQueueConfigurations));
    }

    /**
     * Checks identifier, displayName, destinationContext and destinationExtension in that order
     * and throws PRECONDITION_FAILED for the first one that is null or exactly "". A value of only
     * spaces passes.
     */
    private void verifyQueueConfig(AsteriskQueueConfiguration queueConfiguration) {
        if (queueConfiguration.getIdentifier() == null || queueConfiguration.getIdentifier().equals("")) {
            throw new ResourceInternalServerException("No identifier provided", Response.Status.PRECONDITION_FAILED);
        }
        if (queueConfiguration.getDisplayName() == null || queueConfiguration.getDisplayName().equals("")) {
            throw new ResourceInternalServerException("No displayName provided", Response.Status.PRECONDITION_FAILED);
        }
        if (queueConfiguration.getDestinationContext() == null || queueConfiguration.getDestinationContext().equals("")) {
            throw new ResourceInternalServerException("No destinationContext provided", Response.Status.PRECONDITION_FAILED);
        }
        if (queueConfiguration.getDestinationExtension() == null || queueConfiguration.getDestinationExtension().equals("")) {
            throw new ResourceInternalServerException("No destinationExtension provided", Response.Status.PRECONDITION_FAILED);
        }
    }
}
