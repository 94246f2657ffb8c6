/*
 * Manages the users of one core server over JSON REST. Reads come from the in-memory configuration
 * model. Create and update each have a plain route and a "noHash" route that share one handler and
 * differ only in which request class is sent to the server's config channel. The handlers check
 * the body and the id and username indexes locally, send the request, block for the reply, and
 * turn a returned exception or a timeout into a 500. A message in the reply is passed on as a
 * warning: in the 201 body on create, and as an OK-status exception on update.
 */
package com.evleren.panel.rest.core.providers.user;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserStatusColorConfig;
import com.evleren.panel.lib.admin.model.UserStatusConfigDescriptor;
import com.evleren.panel.lib.admin.request.user.UserConfigurationAddNoHashRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationAddRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationEditNoHashRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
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

public class UserProvider extends AbstractUserProvider {
    private final static Logger logger = LoggerFactory.getLogger(UserProvider.class);

    public UserProvider(CoreServerConfigurationModel coreServerConfigurationModel, RequestClient requestClient)
    {
	super(coreServerConfigurationModel, requestClient);
    }

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<UserConfiguration> getUsers()
    {
	return new ArrayList<UserConfiguration>(coreServerConfigurationModel.getUsers().values());
    }

    @Override
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public UserConfiguration getUser(@PathParam("id") String id)
    {
	// Looks the user up through the model's "id" index; a miss is 404, which also stops the
	// status-colour locator in the base class.
	UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", id);
	if (user == null) {
	    throw new ResourceInternalServerException("A user with the given id does not exist", Status.NOT_FOUND);	    
	}
	return user;
    }

    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createNewUser(@Context UriInfo uriInfo, UserConfiguration user)
    {
	return handleAddUser(uriInfo, user, false);
    }
    
    /**
     * Uses the same handler as createNewUser; the flag only selects
     * UserConfigurationAddNoHashRequest instead of UserConfigurationAddRequest.
     */
    @POST
    @Path("noHash")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createNewUserNoHash(@Context UriInfo uriInfo, UserConfiguration user)
    {
	return handleAddUser(uriInfo, user, true);
    }

    @Override
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateUser(@PathParam("id") String id, UserConfiguration user)
    {
	handleUpdateUser(id, user, false);
    }

    /**
     * This route sits under "noHash/{id}", a separate path from "{id}", so the two update routes
     * do not clash.
     */
    @PUT
    @Path("noHash/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateUserNoHash(@PathParam("id") String id, UserConfiguration user)
    {
	handleUpdateUser(id, user, true);
    }
    
    @Override
    @DELETE
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteUser(@PathParam("id") String id)
    {
	// Checked outside the try block, so the 404 is not wrapped into a 500.
	UserConfiguration existingUser = coreServerConfigurationModel.getUsers().get("id", id);
	if (existingUser == null) {
	    throw new ResourceInternalServerException("A user with the given id does not exist", Status.NOT_FOUND);
	}
	try {
	    // The delete request takes a set of users, so the single user is wrapped in a one-element
	    // set.
	    Set<UserConfiguration> userConfigs = new HashSet<UserConfiguration>();
	    userConfigs.add(existingUser);
	    UserConfigurationDeleteRequest userDeleteRequest = new UserConfigurationDeleteRequest(userConfigs);
	    Reply reply = requestClient.send("com.evleren.panel.server.core.config.request-"+coreServerConfigurationModel.getServerId(), userDeleteRequest, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	    if (reply.getException() != null) {
		throw reply.getException();
	    }
	} catch (Exception e) {
	    logger.error("Failed to delete user", e);
	    throw new ResourceInternalServerException("Failed to delete user", Status.INTERNAL_SERVER_ERROR, e);
	}
    }
    
    private void verifyUser(UserConfiguration user)
    {
	
	// Username and password must be non-null and non-empty for both create and update, so every
	// update has to resend the password.
	if (user.getUsername() == null || user.getUsername().equals("")) {
	    throw new ResourceInternalServerException("No username provided", Status.PRECONDITION_FAILED);
	}
	if (user.getPassword() == null || user.getPassword().equals("")) {
	    throw new ResourceInternalServerException("No password provided", Status.PRECONDITION_FAILED);
	}
    }
    
    private Response handleAddUser(UriInfo uriInfo, UserConfiguration user, boolean noHash)
    {
	verifyUser(user);
	// The conflict checks come before the status colours are added, so a rejected user object is
	// left unchanged.
	if (coreServerConfigurationModel.getUsers().containsIndex("id", user.getId())) {
	    throw new ResourceInternalServerException("A user with the given id already exists", Status.CONFLICT);
	} else if (coreServerConfigurationModel.getUsers().containsIndex("username", user.getUsername())) {
	    throw new ResourceInternalServerException("An user with the given username already exists", Status.CONFLICT);
	}
	// Gives the new user one colour entry per configured status descriptor, set to that
	// descriptor's default colour; this changes the incoming user object before it is sent.
	for (UserStatusConfigDescriptor userStatusConfigDescriptor : coreServerConfigurationModel.getUserStatusDescriptors())
	{
	    user.addUserStatusColor(new UserStatusColorConfig(userStatusConfigDescriptor.getIdentifier(), userStatusConfigDescriptor.getDefaultColor()));
	}
	try {
	    Request request = null;
	    if (noHash)
	    {
		UserConfigurationAddNoHashRequest userAddRequest = new UserConfigurationAddNoHashRequest(user);
		request = userAddRequest;
	    } else {
		UserConfigurationAddRequest userAddRequest = new UserConfigurationAddRequest(user);
		request = userAddRequest;
	    }
	    Reply reply = requestClient.send("com.evleren.panel.server.core.config.request-"+coreServerConfigurationModel.getServerId(), request, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	    if (reply.getException() != null) {
		throw reply.getException();
	    }
	    if (reply.getMessage() != null) {
		// Creation still succeeds, but the server's message is returned as the body "Warning:"
		// plus the message, with the same Location header.
		return Response.status(Status.CREATED).location(uriInfo.getAbsolutePathBuilder().path(user.getId()).build()).entity("Warning:"+reply.getMessage()).build();
	    }
	    return Response.created(uriInfo.getAbsolutePathBuilder().path(user.getId()).build()).build();
	} catch (Exception e) {
	    logger.error("Failed to create user", e);
	    throw new ResourceInternalServerException("Failed to create user", Status.INTERNAL_SERVER_ERROR, e);
	}
    }

    private void handleUpdateUser(String id, UserConfiguration user, boolean noHash)
    {
	verifyUser(user);
	UserConfiguration existingUser = coreServerConfigurationModel.getUsers().get("id", id);
	if (existingUser == null) {
	    throw new ResourceInternalServerException("A user with the given id does not exist", Status.NOT_FOUND);
	}
	// A username held by the same id is allowed, so a user can keep its own name; any other owner
	// gives 409.
	UserConfiguration existingUserUsername = coreServerConfigurationModel.getUsers().get("username", user.getUsername());
	if (existingUserUsername != null && !existingUserUsername.getId().equals(id)) {
	    throw new ResourceInternalServerException("A user with the given username already exists", Status.CONFLICT);    				    
	}
	// Copies the stored user and overwrites only username, password, enabled and full, so the id
	// and status colours come from the model rather than from the body.
	UserConfiguration newUser = existingUser.copy();
	newUser.setUsername(user.getUsername());
	newUser.setPassword(user.getPassword());
	newUser.setEnabled(user.isEnabled());
	newUser.setFull(user.isFull());
	try {
	    Request request = null;
	    if (noHash)
	    {
		UserConfigurationEditNoHashRequest userEditRequest = new UserConfigurationEditNoHashRequest(newUser, false);
		request = userEditRequest;
	    } else {
		UserConfigurationEditRequest userEditRequest = new UserConfigurationEditRequest(newUser, false);
		request = userEditRequest;
	    }
	    Reply reply = requestClient.send("com.evleren.panel.server.core.config.request-"+coreServerConfigurationModel.getServerId(), request, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	    if (reply.getException() != null) {
		throw reply.getException();
	    }
	    if (reply.getMessage() != null) {
		// A reply message is raised as an exception carrying Status.OK so the client sees the
		// warning text; the catch below rethrows it unchanged instead of wrapping it as a 500.
		throw new ResourceInternalServerException("Warning:"+reply.getMessage(), Status.OK);
	    }
	} catch (ResourceInternalServerException e) {
	    throw e;
	} catch (Exception e) {
	    logger.error("Failed to update user", e);
	    throw new ResourceInternalServerException("Failed to update user", Status.INTERNAL_SERVER_ERROR, e);
	}
    }
    
}
