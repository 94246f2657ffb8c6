/*
 * Exposes the user that manages one extension as a sub-resource: GET returns that user, POST
 * assigns one and DELETE removes the assignment. The extension is fixed when the instance is
 * built, while users are resolved against the core server model. Changes never touch either model
 * directly. Instead they load or create the user's extension collection through
 * AsteriskAdminUtils, edit the result of copy(), and send the resulting element set as an
 * association edit request.
 */
package com.evleren.panel.rest.asterisk.providers.extension;

import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserExtensionAssociationEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.asterisk.providers.BaseAsteriskProvider;
import com.evleren.panel.rest.core.providers.user.UserStatusColorProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.HashSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AsteriskExtensionUserProvider extends BaseAsteriskProvider
{
    /**
     * The extension this instance is bound to for its whole life; every endpoint acts on it.
     */
    private final AsteriskExtensionConfiguration asteriskExtensionConfiguration;

    public AsteriskExtensionUserProvider(CoreServerConfigurationModel coreServerConfigurationModel, AsteriskConfigurationModel model, AsteriskExtensionConfiguration asteriskExtensionConfiguration, RequestClient client)
    {
        super(coreServerConfigurationModel, model, client);
        this.asteriskExtensionConfiguration = asteriskExtensionConfiguration;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public UserConfiguration getUser()
    {
        // The userStatusColors locator and unsetExtensionUser both go through this method, so they
        // fail with the same NOT_FOUND when the extension has no user.
        if (asteriskExtensionConfiguration.getUser() == null)
        {
            throw new ResourceInternalServerException("Extension has no set user", Response.Status.NOT_FOUND);
        }
        return asteriskExtensionConfiguration.getUser();
    }

    @Path("userStatusColors")
    public UserStatusColorProvider getUserStatusColorProvider()
    {
        return new UserStatusColorProvider(coreServerConfigurationModel, getUser(), requestClient);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void setExtensionUser(UserConfiguration aUser)
    {
        // The user is looked up in the core model by the body's id, and only that stored object is
        // used afterwards; every other field in the body is ignored.
        UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", aUser.getId());
        if (user == null)
        {
            throw new ResourceInternalServerException("A user with the given id does not exist", Response.Status.NOT_FOUND);
        }
        UserConfiguration exists = asteriskExtensionConfiguration.getUser();
        if (exists != null && user.getId().equals(exists.getId()))
        {
            throw new ResourceInternalServerException("The Extension's managed user is already set to the given user", Response.Status.CONFLICT);
        }

        // Replacing an existing user sends two requests. The first, from unsetExtensionUser,
        // removes the extension from the old user's collection; the second, below, adds it to the
        // new user's collection.
        if (exists != null)
        {
            unsetExtensionUser();
        }

        // The extension is added to the result of copy(), and the request carries the full
        // resulting element set, not just the new extension.
        UserConfiguration.UserConfigurationCollection collection = (UserConfiguration.UserConfigurationCollection) (Object) AsteriskAdminUtils.loadOrCreateUserExtensionCollection(user).copy();
        collection.addElement(asteriskExtensionConfiguration);
        AsteriskUserExtensionAssociationEditRequest req = new AsteriskUserExtensionAssociationEditRequest(user, new HashSet<>(collection.getElements().values()));
        sendAndProcessRequest(req);
    }

    @DELETE
    public void unsetExtensionUser()
    {
        UserConfiguration user = getUser();
        // Mirrors setExtensionUser: this extension is removed from a copy of the current user's
        // collection, and the remaining elements are sent.
        UserConfiguration.UserConfigurationCollection collection = (UserConfiguration.UserConfigurationCollection) (Object) AsteriskAdminUtils.loadOrCreateUserExtensionCollection(user).copy();
        collection.removeElement(asteriskExtensionConfiguration);
        AsteriskUserExtensionAssociationEditRequest req = new AsteriskUserExtensionAssociationEditRequest(user, collection.getElements().values());
        sendAndProcessRequest(req);
    }
}
