/*
 * Serves REST endpoints to list, fetch, add, update and delete PBX server configurations in the
 * Asterisk configuration model. Reads use the model's pbx server collection through its "id"
 * index. Add sends the body itself after an id check, updateHashId and the field checks. Update
 * and delete look the server up in a copy of the whole model, and update overwrites the copied
 * server's editable fields from the body. Every write ends in a request passed to the inherited
 * sendAndProcessRequest, with a 201 status and created URI supplied only on add.
 */
package com.evleren.panel.rest.asterisk.providers.pbxserver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerAddRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.asterisk.providers.BaseAsteriskProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;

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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class AsteriskPBXServerConfigProvider extends BaseAsteriskProvider {

    public AsteriskPBXServerConfigProvider(CoreServerConfigurationModel coreServerConfigurationModel, AsteriskConfigurationModel asteriskConfigurationModel, RequestClient requestClient) {
        super(coreServerConfigurationModel, asteriskConfigurationModel, requestClient);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<AsteriskPbxServerConfiguration> getAsteriskPbxServerConfigurations() {
        return new ArrayList<AsteriskPbxServerConfiguration>(asteriskConfigurationModel.getPbxServers().values());
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public AsteriskPbxServerConfiguration getAsteriskPbxServerConfiguration(@PathParam("id") String id) {
        // Unlike update and delete, this reads the held model directly rather than a copy.
        AsteriskPbxServerConfiguration existingAsteriskPbxServerConfiguration = asteriskConfigurationModel.getPbxServers().get("id", id);

        if (existingAsteriskPbxServerConfiguration == null) {
            throw new ResourceInternalServerException("A pbxServer with the given id does not exist", Response.Status.NOT_FOUND);
        }
        return existingAsteriskPbxServerConfiguration;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addNewPBXServer(@Context UriInfo uriInfo, AsteriskPbxServerConfiguration asteriskPbxServerConfiguration) {
        //verify id not taken
        if (asteriskConfigurationModel.getPbxServers().containsIndex("id", asteriskPbxServerConfiguration.getId())) {
            throw new ResourceInternalServerException("A PBXServer with the given id already exists", Response.Status.CONFLICT);
        }
        // The id check comes first, so a taken id gets CONFLICT even when required fields are
        // missing. updateHashId is called before the field checks, so it runs even when
        // verification then rejects the body.
        asteriskPbxServerConfiguration.updateHashId();
        //verify field set
        verifyPBXServerConfig(asteriskPbxServerConfiguration);

        AsteriskPBXServerAddRequest newRequest = new AsteriskPBXServerAddRequest(asteriskPbxServerConfiguration);

        // Location is the request path plus the new id, passed with an explicit 201; an id of s2
        // gives that path followed by /s2.
        UriBuilder builder = uriInfo.getAbsolutePathBuilder();
        builder.path(asteriskPbxServerConfiguration.getId());
        return sendAndProcessRequest(newRequest, 201, builder.build());


    }

    @Path("{id}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void updatePBXServer(@PathParam("id") String id, AsteriskPbxServerConfiguration asteriskPbxServerConfiguration ) {
        // verify
        verifyPBXServerConfig(asteriskPbxServerConfiguration);

        // The server is taken from a copy of the whole model, so the setters below act on the
        // copy's entry rather than the held model. Verification runs first, so an incomplete body
        // gets PRECONDITION_FAILED even for an unknown id.
        AsteriskPbxServerConfiguration clone = ((AsteriskConfigurationModel) asteriskConfigurationModel.copy()).getPbxServers().get("id", id);
        if(clone == null){
            throw new ResourceInternalServerException("A pbx server with the given id does not exist", Response.Status.NOT_FOUND);
        }

        // Only these fields come from the body; the path id and any field not set here keep their
        // stored values. Port and the CDR fields are copied without checks, since
        // verifyPBXServerConfig covers none of them.
        clone.setDisplayName(asteriskPbxServerConfiguration.getDisplayName());
        clone.setEnabled(asteriskPbxServerConfiguration.isEnabled());
        clone.setHost(asteriskPbxServerConfiguration.getHost());
        clone.setPort(asteriskPbxServerConfiguration.getPort());
        clone.setUsername(asteriskPbxServerConfiguration.getUsername());
        clone.setPassword(asteriskPbxServerConfiguration.getPassword());

        clone.setCdrName(asteriskPbxServerConfiguration.getCdrName());
        clone.setCdrHost(asteriskPbxServerConfiguration.getCdrHost());
        clone.setCdrPort(asteriskPbxServerConfiguration.getCdrPort());
        clone.setCdrUsername(asteriskPbxServerConfiguration.getCdrUsername());
        clone.setCdrPassword(asteriskPbxServerConfiguration.getCdrPassword());
        clone.setRecordingAgentIdentifier(asteriskPbxServerConfiguration.getRecordingAgentIdentifier());

        AsteriskPBXServerEditRequest newRequest = new AsteriskPBXServerEditRequest(clone);
        sendAndProcessRequest(newRequest);


    }

    @Path("{id}")
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    public void deletePBXServer( @PathParam("id")String id) {

        // The server is looked up and removed in a copy of the model; the held model is not
        // changed here, and the delete request carries the server object found in the copy.
        AsteriskConfigurationModel clone = asteriskConfigurationModel.copy();
        AsteriskPbxServerConfiguration asteriskPbxServerConfiguration = clone.getPbxServers().get("id", id);
        if(asteriskPbxServerConfiguration == null){
            throw new ResourceInternalServerException("A pbx server with the given id does not exist", Response.Status.NOT_FOUND);
        }
        clone.removePbxServer(asteriskPbxServerConfiguration);

        AsteriskPBXServerDeleteRequest newRequest = new AsteriskPBXServerDeleteRequest(asteriskPbxServerConfiguration);
        sendAndProcessRequest(newRequest);
    }

    /**
     * Requires display name, host, username and password, checked in that order; the first that is
     * null or exactly empty raises PRECONDITION_FAILED with its own message.
     */
    private void verifyPBXServerConfig(AsteriskPbxServerConfiguration asteriskPbxServerConfiguration) {

        // check for displayName parameter
        if (asteriskPbxServerConfiguration.getDisplayName() == null || asteriskPbxServerConfiguration.getDisplayName().equals("")) {
            throw new ResourceInternalServerException("No displayName provided", Response.Status.PRECONDITION_FAILED);
        } else if (asteriskPbxServerConfiguration.getHost() == null
                || asteriskPbxServerConfiguration.getHost().equals("")) {
            throw new ResourceInternalServerException("No host provided", Response.Status.PRECONDITION_FAILED);
        } else if (asteriskPbxServerConfiguration.getUsername() == null
                || asteriskPbxServerConfiguration.getUsername().equals("")) {
            throw new ResourceInternalServerException("No username provided", Response.Status.PRECONDITION_FAILED);
        } else if (asteriskPbxServerConfiguration.getPassword() == null
                || asteriskPbxServerConfiguration.getPassword().equals("")) {
            throw new ResourceInternalServerException("No password provided", Response.Status.PRECONDITION_FAILED);
        }

    }
}
