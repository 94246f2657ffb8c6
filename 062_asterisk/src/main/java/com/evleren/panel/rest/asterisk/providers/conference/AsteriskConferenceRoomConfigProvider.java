/*
 * Serves REST create, read, update and delete for conference room configurations held in the
 * shared Asterisk configuration model. Reads are answered straight from the model's conference
 * room collection. Every change is validated here and then handed to sendAndProcessRequest as a
 * create, edit or delete request object, so this class never modifies the model itself. Update and
 * delete first resolve the existing room through getAsteriskConfRoomConfiguration, which gives
 * them the same NOT_FOUND behaviour as a single GET.
 */
package com.evleren.panel.rest.asterisk.providers.conference;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationEditRequest;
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

public class AsteriskConferenceRoomConfigProvider extends BaseAsteriskProvider
{

    /**
     * The base class receives both models and the client; its asteriskConfigurationModel is what
     * every lookup in this class reads.
     */
    public AsteriskConferenceRoomConfigProvider(CoreServerConfigurationModel coreServerConfigurationModel, AsteriskConfigurationModel model, RequestClient client)
    {
        super(coreServerConfigurationModel, model, client);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<AsteriskConfRoomConfiguration> getAsteriskConfRoomConfigurations()
    {
        // The room objects are put into a new list for the JSON response; the list is new, but its
        // elements are the same objects the model holds.
        return new ArrayList<AsteriskConfRoomConfiguration>(asteriskConfigurationModel.getConfRooms().values());

    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public AsteriskConfRoomConfiguration getAsteriskConfRoomConfiguration(@PathParam("id") String confId)
    {
        // Looks the room up through the collection's "id" index. A miss gives null, which becomes
        // NOT_FOUND below, so the update and delete methods that call this can rely on a non-null
        // result.
        AsteriskConfRoomConfiguration asteriskConfRoomConfig = asteriskConfigurationModel.getConfRooms().get("id", confId);
        if (asteriskConfRoomConfig == null)
        {
            throw new ResourceInternalServerException("A conferenceRoom with the given id does not exist", Response.Status.NOT_FOUND);
        }
        return asteriskConfRoomConfig;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addNewConfRoomConfiguration(@Context UriInfo uri, AsteriskConfRoomConfiguration aConfRoom)
    {
        // Validation runs before the id check, so a body lacking both identifier and id is
        // rejected with "No identifier provided".
        this.verifyConfRoomConfig(aConfRoom);
        if (null == aConfRoom.getId())
        {
            throw new ResourceInternalServerException("No id provided", Response.Status.PRECONDITION_FAILED);
        }
        // Both id and identifier must be unique across existing rooms. The id is checked first, so
        // a body that clashes on both reports the id conflict.
        if (asteriskConfigurationModel.getConfRooms().containsIndex("id", aConfRoom.getId()))
        {
            throw new ResourceInternalServerException("An conferenceRoom with the given id already exists", Response.Status.CONFLICT);
        }
        if (asteriskConfigurationModel.getConfRooms().containsIndex("identifier", aConfRoom.getIdentifier()))
        {
            throw new ResourceInternalServerException("An conferenceRoom with the given identifier already exists", Response.Status.CONFLICT);
        }
        AsteriskConfRoomConfigurationCreateRequest req = new AsteriskConfRoomConfigurationCreateRequest(aConfRoom);
        // Expects status 201 from the request, with a location URI made by appending the new id as
        // one segment to the absolute request path; for example, request path P and id "5" give
        // P/5.
        return sendAndProcessRequest(req, Response.Status.CREATED.getStatusCode(), uri.getAbsolutePathBuilder().path(aConfRoom.getId()).build());
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateAsteriskConfRoomConfiguration(@PathParam("id") String confId, AsteriskConfRoomConfiguration aConfRoom)
    {
        verifyConfRoomConfig(aConfRoom);
        // A room may keep its own identifier. If room "a" holds identifier "100", a PUT to a with
        // "100" passes, while a PUT to b with "100" fails with CONFLICT. This check comes before
        // the existence lookup, so an unknown id combined with a taken identifier reports CONFLICT
        // rather than NOT_FOUND.
        AsteriskConfRoomConfiguration idx = asteriskConfigurationModel.getConfRooms().get("identifier", aConfRoom.getIdentifier());
        if (idx != null && !idx.getId().equals(confId))
        {
            throw new ResourceInternalServerException("An conferenceRoom with the given identifier already exists", Response.Status.CONFLICT);
        }

        AsteriskConfRoomConfiguration origConfRoom = getAsteriskConfRoomConfiguration(confId);
        // Only the four validated fields are taken from the body, and they are set on the result
        // of copy() rather than on origConfRoom. The id and every other field keep their stored
        // values.
        AsteriskConfRoomConfiguration target = (AsteriskConfRoomConfiguration) (Object) origConfRoom.copy();
        target.setIdentifier(aConfRoom.getIdentifier());
        target.setName(aConfRoom.getName());
        target.setDestinationContext(aConfRoom.getDestinationContext());
        target.setDestinationExtension(aConfRoom.getDestinationExtension());
        AsteriskConfRoomConfigurationEditRequest req = new AsteriskConfRoomConfigurationEditRequest(target);
        sendAndProcessRequest(req);
    }

    @DELETE
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteAsteriskConfRoomConfiguration(@PathParam("id") String confId)
    {
        AsteriskConfRoomConfiguration asteriskConfRoomConfiguration = this.getAsteriskConfRoomConfiguration(confId);
        // The delete request takes a set, so the single resolved room is wrapped in a one-element
        // set.
        Set<AsteriskConfRoomConfiguration> aConfRooms = new HashSet<AsteriskConfRoomConfiguration>();
        aConfRooms.add(asteriskConfRoomConfiguration);
        AsteriskConfRoomConfigurationDeleteRequest req = new AsteriskConfRoomConfigurationDeleteRequest(aConfRooms);
        sendAndProcessRequest(req);
    }

    /**
     * Each of the four fields must be non-null and not equal to the empty string. They are checked
     * in the order identifier, name, destinationContext, destinationExtension, and the first
     * failure is thrown with PRECONDITION_FAILED. A whitespace-only value such as " " passes.
     */
    private void verifyConfRoomConfig(AsteriskConfRoomConfiguration aConfRoom)
    {
        if (null == aConfRoom.getIdentifier() || aConfRoom.getIdentifier().equals(""))
        {
            throw new ResourceInternalServerException("No identifier provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == aConfRoom.getName() || aConfRoom.getName().equals(""))
        {
            throw new ResourceInternalServerException("No name provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == aConfRoom.getDestinationContext() || aConfRoom.getDestinationContext().equals(""))
        {
            throw new ResourceInternalServerException("No destinationContext provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == aConfRoom.getDestinationExtension() || aConfRoom.getDestinationExtension().equals(""))
        {
            throw new ResourceInternalServerException("No destinationExtension provided", Response.Status.PRECONDITION_FAILED);
        }

    }
}
