/*
 * Exposes and edits the per-status colours of a single user, which the user provider's locator
 * resolves and passes in. Reads come from that user object. An edit copies the user, changes one
 * colour on the copy, sends the whole copy in a user edit request to the server's config channel
 * and waits for the reply.
 */
package com.evleren.panel.rest.core.providers.user;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserStatusColorConfig;
import com.evleren.panel.lib.admin.request.user.UserConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.core.BaseCoreServerProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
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

public class UserStatusColorProvider extends BaseCoreServerProvider {
    private final static Logger logger = LoggerFactory.getLogger(UserStatusColorProvider.class);
    /**
     * Matches exactly six hex digits with no leading '#': "1A2b3C" passes, while "#1A2B3C" and
     * "FFF" fail.
     */
    private final static String RGB_PATTERN = "^[0-9A-Fa-f]{6}$";

    /**
     * Holds the user as resolved when the request was routed here; all lookups and edits start
     * from it.
     */
    private final UserConfiguration userConfiguration;
    
    public UserStatusColorProvider(CoreServerConfigurationModel coreServerConfigurationModel, UserConfiguration userConfiguration, RequestClient requestClient)
    {
	super(coreServerConfigurationModel, requestClient);
	this.userConfiguration = userConfiguration;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<UserStatusColorConfig> getUserStatusColors()
    {
	return new ArrayList<UserStatusColorConfig>(userConfiguration.getUserStatusColors().values());
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public UserStatusColorConfig getUserStatusColor(@PathParam("id") String id)
    {
	UserStatusColorConfig userStatusColor = userConfiguration.getUserStatusColors().get("id", id);
	if (userStatusColor == null) {
	    throw new ResourceInternalServerException("A user status color with the given id does not exist", Status.NOT_FOUND);	    
	}
	return userStatusColor;
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateUserStatusColor(@PathParam("id") String id, UserStatusColorConfig userStatusColorConfig)
    {
	UserConfiguration newUserConfiguration = userConfiguration.copy();
	// The entry is taken from the copy so the colour change lands in the configuration that is
	// sent; the id check comes first, so an unknown id gives 404 even with an invalid colour.
	UserStatusColorConfig existingUserStatusColor = newUserConfiguration.getUserStatusColors().get("id", id);
	if (existingUserStatusColor == null) {
	    throw new ResourceInternalServerException("A user status color with the given id does not exist", Status.NOT_FOUND);	    
	}
	// The null test must come first, since calling matches on null would throw.
	if (userStatusColorConfig.getColor() == null || !userStatusColorConfig.getColor().matches(RGB_PATTERN))
	{
	    throw new ResourceInternalServerException("The specified color value must be a valid RGB value in the form ######", Status.BAD_REQUEST);		
	}
	existingUserStatusColor.setColor(userStatusColorConfig.getColor());
	try {
	    UserConfigurationEditRequest userEditRequest = new UserConfigurationEditRequest(newUserConfiguration, false);
	    Reply reply = requestClient.send("com.evleren.panel.server.core.config.request-"+coreServerConfigurationModel.getServerId(), userEditRequest, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	    if (reply.getException() != null) {
		throw reply.getException();
	    }
	    if (reply.getMessage() != null) {
		// A reply message reaches the client as an OK-status warning; the catch below rethrows it
		// rather than turning it into a 500.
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
