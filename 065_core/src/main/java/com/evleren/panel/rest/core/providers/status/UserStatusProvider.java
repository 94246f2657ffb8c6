/*
 * Serves the user-status list of one core server over JSON REST. Reads come straight from the
 * in-memory configuration model. Create, edit and delete first validate the body and check the
 * model's id and name indexes, then send a request to the server's config channel and block for
 * the reply. Every write runs verifyUserStatus first, and edit and delete resolve their target
 * through getUserStatus, so an unknown id fails with 404 before anything is sent. An exception in
 * the reply, or a timeout, ends as a 500.
 */
package com.evleren.panel.rest.core.providers.status;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserStatusConfig;
import com.evleren.panel.lib.admin.request.status.UserStatusCreateRequest;
import com.evleren.panel.lib.admin.request.status.UserStatusDeleteRequest;
import com.evleren.panel.lib.admin.request.status.UserStatusEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.core.BaseCoreServerProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserStatusProvider extends BaseCoreServerProvider {
    private final static Logger logger = LoggerFactory.getLogger(UserStatusProvider.class);

    /**
     * These are the only accepted values for a status type; verifyUserStatus rejects any other
     * type with 400.
     */
    private static final Set<String> statusTypes;
    static
    {
	statusTypes = new HashSet<String>();
	statusTypes.add("available");
	statusTypes.add("unavailable");
	statusTypes.add("out");
	statusTypes.add("altblue");
	statusTypes.add("altgreen");
	statusTypes.add("altpink");
	statusTypes.add("altpurple");
	statusTypes.add("altred");
    }
    /**
     * Holds the allowed types joined with "|" for the 400 message; because it is built from a
     * HashSet, the order is whatever the set iterates in.
     */
    private static final String statusTypeList;
    static
    {
	String list = "";
	int i = 1;
	// i starts at 1, so the separator follows every element except the last: with 8 types there
	// are 7 bars and no trailing one.
	for (String type : statusTypes)
	{
	    list += type + (i < statusTypes.size() ? "|" : "");
	    i++;
	}
	statusTypeList = list;
    }

    public UserStatusProvider(CoreServerConfigurationModel coreServerConfigurationModel, RequestClient requestClient)
    {
	super(coreServerConfigurationModel, requestClient);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<UserStatusConfig> getUserStatuses()
    {
	// Returns a new list of the statuses held by the model, not the model's own collection.
	return new ArrayList<UserStatusConfig>(coreServerConfigurationModel.getUserStatuses().values());
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public UserStatusConfig getUserStatus(@PathParam("id") String id)
    {
	// Looks the status up through the model's "id" index; a miss becomes 404, which edit and
	// delete rely on to reject unknown ids.
	UserStatusConfig status = coreServerConfigurationModel.getUserStatuses().get("id", id);
	if (status == null) {
	    throw new ResourceInternalServerException("A status with the given id does not exist", Status.NOT_FOUND);	    
	}
	return status;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createNewUserStatus(@Context UriInfo uriInfo, UserStatusConfig status)
    {
	verifyUserStatus(status);
	// The duplicate checks run before the try block, so these 409 errors reach the client as they
	// are instead of being wrapped into a 500.
	if (coreServerConfigurationModel.getUserStatuses().containsIndex("id", status.getId())) {
	    throw new ResourceInternalServerException("A status with the given id already exists", Status.CONFLICT);
	} else if (coreServerConfigurationModel.getUserStatuses().containsIndex("name", status.getName())) {
	    throw new ResourceInternalServerException("A status with the given name already exists", Status.CONFLICT);
	}
	try {
	    UserStatusCreateRequest createRequest = new UserStatusCreateRequest(status);
	    // The target channel is the fixed prefix plus this server's id; the call blocks for up to
	    // REQUEST_TIMEOUT seconds, and a timeout falls into the catch below as a 500.
	    Reply reply = requestClient.send("com.evleren.panel.server.core.config.request-"+coreServerConfigurationModel.getServerId(), createRequest, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	    if (reply.getException() != null) {
		// Rethrown so that a failure reported by the server is logged and turned into a 500, like
		// any local failure.
		throw reply.getException();
	    }
	    // The Location header is the request URI with the status id appended, e.g. id "abc" gives
	    // .../abc.
	    return Response.created(uriInfo.getAbsolutePathBuilder().path(status.getId()).build()).build();
	} catch (Exception e) {
	    logger.error("Failed to create status", e);
	    throw new ResourceInternalServerException("Failed to create status", Status.INTERNAL_SERVER_ERROR, e);
	}
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void udpateUserStatus(@PathParam("id") String id, UserStatusConfig status)
    {
	// Validation runs before the fixed-id check, so a bad body aimed at the protected id gets 412
	// or 400 rather than 403.
	verifyUserStatus(status);
	// This one fixed id is protected: it can be neither edited here nor deleted below.
	if (id.equals("215734e0-383d-11e2-81c1-0800200c9a66"))
	{
	    throw new ResourceInternalServerException("Cannot edit the default status", Status.FORBIDDEN);
	}
	// Works on a copy of the stored status so that only the name, type and note from the body are
	// applied, while the id keeps its stored value.
	UserStatusConfig editedStatus = this.getUserStatus(id).copy();
	// A name clash is a conflict only when some other status owns the name, so keeping the
	// status's own name passes.
	for (UserStatusConfig sameName : coreServerConfigurationModel.getUserStatuses().getAll("name", status.getName())) {
	    if (!id.equals(sameName.getId())) {
		throw new ResourceInternalServerException("A status with the given name already exists", Status.CONFLICT);
	    }
	}
	editedStatus.setName(status.getName());
	editedStatus.setType(status.getType());
	editedStatus.setNote(status.getNote());
	try {
	    UserStatusEditRequest editRequest = new UserStatusEditRequest(editedStatus);
	    Reply reply = requestClient.send("com.evleren.panel.server.core.config.request-"+coreServerConfigurationModel.getServerId(), editRequest, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	    if (reply.getException() != null) {
		throw reply.getException();
	    }
	} catch (Exception e) {
	    logger.error("Failed to update status", e);
	    throw new ResourceInternalServerException("Failed to update status", Status.INTERNAL_SERVER_ERROR, e);
	}
    }

    @DELETE
    @Path("{id}")
    public void deleteUserStatus(@PathParam("id") String id)
    {
	if (id.equals("215734e0-383d-11e2-81c1-0800200c9a66"))
	{
	    throw new ResourceInternalServerException("Cannot delete the default status", Status.FORBIDDEN);
	}
	// Resolved before the try block, so an unknown id yields 404 rather than a wrapped 500.
	UserStatusConfig status = this.getUserStatus(id);
	try {
	    UserStatusDeleteRequest deleteRequest = new UserStatusDeleteRequest(status);
	    Reply reply = requestClient.send("com.evleren.panel.server.core.config.request-"+coreServerConfigurationModel.getServerId(), deleteRequest, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	    if (reply.getException() != null) {
		throw reply.getException();
	    }
	} catch (Exception e) {
	    logger.error("Failed to delete status", e);
	    throw new ResourceInternalServerException("Failed to delete status", Status.INTERNAL_SERVER_ERROR, e);
	}
    }
    /**
     * Checks run in the order name, type, note, then type membership, so an empty type reports 412
     * "No type provided" before the list check; a note may be empty but not null.
     */
    public void verifyUserStatus(UserStatusConfig status)
    {
	
	if (status.getName() == null || status.getName().equals("")) {
	    throw new ResourceInternalServerException("No name provided", Status.PRECONDITION_FAILED);
	}
	if (status.getType() == null || status.getType().equals("")) {
	    throw new ResourceInternalServerException("No type provided", Status.PRECONDITION_FAILED);
	}
	if (status.getNote() == null) {
	    throw new ResourceInternalServerException("No note provided", Status.PRECONDITION_FAILED);
	}
	if (!statusTypes.contains(status.getType()))
	{
	    throw new ResourceInternalServerException("The status type that was provided was not a valid type please use one of the following "+statusTypeList, Status.BAD_REQUEST);
	}
    }
}
