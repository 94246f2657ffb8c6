/*
 * Serves the members of one user group, which UserGroupProvider fixes at construction. Reads come
 * from that group's own user index. Adding or removing a member copies the group, changes the
 * members of the copy, and sends it through the inherited updateUserGroup. The group whose id
 * equals UserGroupConfiguration.allUserGroupConfigId refuses both changes, though its members can
 * still be read.
 */
package com.evleren.panel.rest.core.providers.userGroup;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.service.ResourceInternalServerException;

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

public class UserGroupUserProvider extends AbstractUserGroupProvider {
	/**
	 * Holds the group as resolved when this sub-resource was created. Reads use it, and each
	 * change starts from a copy of it.
	 */
	private final UserGroupConfiguration userGroupConfiguration;

	public UserGroupUserProvider(CoreServerConfigurationModel coreServerConfigurationModel, UserGroupConfiguration userGroupConfiguration, RequestClient requestClient) {
		super(coreServerConfigurationModel, requestClient);
		this.userGroupConfiguration = userGroupConfiguration;
	}

	@GET
	@Produces( MediaType.APPLICATION_JSON )
	public ArrayList<UserConfiguration> getUsers() {
		return new ArrayList<UserConfiguration>(userGroupConfiguration.getUsers().values());
	}

	@GET
	@Path("{id}")
	@Produces( MediaType.APPLICATION_JSON )
	public UserConfiguration getUser(@PathParam("id") String id) {
		// The lookup searches only this group's members. A user who exists on the server but is
		// not in the group gives 404.
		UserConfiguration userConfiguration = userGroupConfiguration.getUsers().get("id", id);
		if (userConfiguration == null) {
			throw new ResourceInternalServerException("A user with the given id does not exist", Response.Status.NOT_FOUND);
		}
		return userConfiguration;
	}

	@POST
	@Consumes( MediaType.APPLICATION_JSON )
	public Response addUser(@Context UriInfo uriInfo, UserConfiguration userConfiguration) {
		if (userGroupConfiguration.getId().equals(UserGroupConfiguration.allUserGroupConfigId)) {
			throw new ResourceInternalServerException("Cannot add users to the default user group", Response.Status.FORBIDDEN);
		}

		UserGroupConfiguration copyUserGroupConfiguration = (UserGroupConfiguration) userGroupConfiguration.copy();
		// Only the id of the posted body is used, because the body is replaced by the server's
		// stored user. Any other fields the client sent are ignored, and an id unknown to the
		// server gives 404 before membership is checked.
		userConfiguration = coreServerConfigurationModel.getUsers().get("id", userConfiguration.getId());
		if (userConfiguration == null) {
			throw new ResourceInternalServerException("A user with the given id does not exist", Response.Status.NOT_FOUND);
		}
		// For example, posting user u1 to a group that already lists u1 gives 409, and nothing is
		// sent.
		if (copyUserGroupConfiguration.getUsers().containsIndex("id", userConfiguration.getId())) {
			throw new ResourceInternalServerException("The specified user is already a member of this group", Response.Status.CONFLICT);
		}
		copyUserGroupConfiguration.addUser(userConfiguration);
		updateUserGroup(copyUserGroupConfiguration);
		// Location is the request URI with the user id appended. It is reached only after
		// updateUserGroup returns without throwing.
		return Response.created(uriInfo.getAbsolutePathBuilder().path(userConfiguration.getId()).build()).build();
	}

	@DELETE
	@Path("{id}")
	@Consumes( MediaType.APPLICATION_JSON )
	public void removeUser(@PathParam("id") String id) {
		if (userGroupConfiguration.getId().equals(UserGroupConfiguration.allUserGroupConfigId)) {
			throw new ResourceInternalServerException("Cannot remove users from the default user group", Response.Status.FORBIDDEN);
		}

		UserGroupConfiguration copyUserGroupConfiguration = (UserGroupConfiguration) userGroupConfiguration.copy();
		// The user must first exist on the server and then be a member of this group. Each check
		// fails with its own 404 message, in that order.
		UserConfiguration userConfiguration = coreServerConfigurationModel.getUsers().get("id", id);
		if (userConfiguration == null) {
			throw new ResourceInternalServerException("A user with the given id does not exist", Response.Status.NOT_FOUND);
		}
		if (!copyUserGroupConfiguration.getUsers().containsIndex("id", userConfiguration.getId())) {
			throw new ResourceInternalServerException("The specified user was not found", Response.Status.NOT_FOUND);
		}
		// removeUser is given the server's stored user object, not the entry from the group's own
		// index.
		copyUserGroupConfiguration.removeUser(userConfiguration);
		updateUserGroup(copyUserGroupConfiguration);
	}
}
