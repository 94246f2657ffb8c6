/*
 * Handles the user members of one extension group as a JAX-RS sub-resource built by the group
 * provider's users locator. Reads list or fetch entries from the group's user index. Add and
 * delete are refused on the default group. They then resolve the id in the core server's user
 * index and check membership. The change is applied to the group's copy() and sent through the
 * inherited updateExtGroup.
 */
package com.evleren.panel.rest.asterisk.providers.extension_group;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.net.URI;
import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class AsteriskExtensionGroupConfigUserProvider extends BaseAsteriskExtensionGroupProvider {

	/**
	 * Group resolved from the parent's {id} path segment; reads use it directly and changes start
	 * from its copy().
	 */
	private final AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration;

	public AsteriskExtensionGroupConfigUserProvider(CoreServerConfigurationModel coreServerConfigurationModel, AsteriskConfigurationModel asteriskConfigurationModel, AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration, RequestClient requestClient) {
		super(coreServerConfigurationModel, asteriskConfigurationModel, requestClient);
		this.asteriskExtensionGroupConfiguration = asteriskExtensionGroupConfiguration;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<UserConfiguration> getUserConfigurations() {
		// New list from the group's user index; empty when the group has no users.
		return new ArrayList<>(this.asteriskExtensionGroupConfiguration.getUsers().values());
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserConfiguration getUserConfiguration(@PathParam("id") String id) {
		// Searches only this group's members, so a real user who is not a member still gets 404.
		UserConfiguration userConfiguration = this.asteriskExtensionGroupConfiguration.getUsers().get("id", id);
		if (userConfiguration == null) {
			throw new ResourceInternalServerException("A user with the given id does not exist in this extension group", Response.Status.NOT_FOUND);
		}
		return userConfiguration;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addUserConfiguration(@Context UriInfo uriInfo, UserConfiguration newUserConfiguration) {
		// 403 for the default group comes before any user lookup; the GET endpoints above stay
		// open for it.
		if (this.asteriskExtensionGroupConfiguration.getId().equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
			throw new ResourceInternalServerException("Cannot modify the default extension group", Response.Status.FORBIDDEN);
		}

		// The body's id is resolved against the core server's users; the stored user, not the
		// body, is added.
		UserConfiguration userConfiguration = this.coreServerConfigurationModel.getUsers().get("id", newUserConfiguration.getId());
		if (userConfiguration == null) {
			throw new ResourceInternalServerException("A user with the given id does not exist", Response.Status.NOT_FOUND);
		}
		// A repeated POST for the same user id gets 409.
		if (this.asteriskExtensionGroupConfiguration.getUsers().containsIndex("id", newUserConfiguration.getId())) {
			throw new ResourceInternalServerException("The specified user already exists in the extension group", Response.Status.CONFLICT);
		}
		// The change is made on the object returned by copy() rather than on the held group, and
		// that object is passed to updateExtGroup.
		AsteriskExtensionGroupConfiguration groupConfiguration = this.asteriskExtensionGroupConfiguration.copy();
		groupConfiguration.addUser(userConfiguration);
		updateExtGroup(groupConfiguration);
		// Location is the request path plus the user id, e.g. .../users with id u3 gives
		// .../users/u3.
		URI uri = uriInfo.getAbsolutePathBuilder().path(newUserConfiguration.getId()).build();
		return Response.created(uri).build();
	}

	@DELETE
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteUserConfiguration(@PathParam("id") String id) {
		if (this.asteriskExtensionGroupConfiguration.getId().equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
			throw new ResourceInternalServerException("Cannot modify the default extension group", Response.Status.FORBIDDEN);
		}

		// Failures come in a fixed order: 403 for the default group, 404 for an unknown core user,
		// then 409 for a user who is not a member.
		UserConfiguration userConfiguration = this.coreServerConfigurationModel.getUsers().get("id", id);
		if (userConfiguration == null) {
			throw new ResourceInternalServerException("A user with the given id does not exist", Response.Status.NOT_FOUND);
		}
		if (!this.asteriskExtensionGroupConfiguration.getUsers().containsIndex("id", id)) {
			throw new ResourceInternalServerException("The specified user does not exists in the extension group", Response.Status.CONFLICT);
		}
		AsteriskExtensionGroupConfiguration groupConfiguration = this.asteriskExtensionGroupConfiguration.copy();
		groupConfiguration.removeUser(userConfiguration);
		updateExtGroup(groupConfiguration);
	}

}
