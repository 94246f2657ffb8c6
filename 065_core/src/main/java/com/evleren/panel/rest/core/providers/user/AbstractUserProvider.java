/*
 * Declares the REST routes shared by user providers for one core server: subclasses supply list,
 * fetch, create and delete, a sub-resource locator hands a user's status colours to
 * UserStatusColorProvider, and update is rejected by default.
 */
package com.evleren.panel.rest.core.providers.user;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.core.BaseCoreServerProvider;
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
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

public abstract class AbstractUserProvider extends BaseCoreServerProvider {
    
    public AbstractUserProvider(CoreServerConfigurationModel coreServerConfigurationModel, RequestClient requestClient)
    {
	super(coreServerConfigurationModel, requestClient);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    abstract public ArrayList<UserConfiguration> getUsers();

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    abstract public UserConfiguration getUser(@PathParam("id") String id);
    
    /**
     * With no HTTP method this acts as a sub-resource locator; getUser(id) runs first, so an
     * unknown id fails there before any colour provider is built, and the provider works on the
     * user resolved at that moment.
     */
    @Path("{id}/userStatusColors")
    public UserStatusColorProvider getUserStatusColorProvider(@PathParam("id") String id)
    {
	return new UserStatusColorProvider(coreServerConfigurationModel, getUser(id), requestClient);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    abstract public Response createNewUser(@Context UriInfo uriInfo, UserConfiguration configuration);

    @DELETE
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    abstract public void deleteUser(@PathParam("id") String id);

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateUser(@PathParam("id") String id, UserConfiguration configuration)
    {
	// The default answer is 405 with an empty message; a subclass must override this method to
	// allow updates, as UserProvider does.
	throw new ResourceInternalServerException("", Status.METHOD_NOT_ALLOWED.getStatusCode());
    }
    
}
