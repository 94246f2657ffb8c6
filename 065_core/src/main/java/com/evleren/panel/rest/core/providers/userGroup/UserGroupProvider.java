/*
 * Exposes the user groups of one core server as a REST collection. Reads are served straight from
 * the local configuration model. Create, edit and delete are sent as requests to the core server
 * and succeed only when its reply carries no exception. Edit and delete refuse the group whose id
 * equals UserGroupConfiguration.allUserGroupConfigId. Each group's members are served by a
 * UserGroupUserProvider sub-resource built for that group.
 */
package com.evleren.panel.rest.core.providers.userGroup;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationAddRequest;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationDeleteRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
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
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupProvider extends AbstractUserGroupProvider {
	private static final Logger logger = LoggerFactory.getLogger(UserGroupProvider.class);

	public UserGroupProvider(CoreServerConfigurationModel coreServerConfigurationModel, RequestClient requestClient) {
		super(coreServerConfigurationModel, requestClient);
	}

	@GET
	@Produces( MediaType.APPLICATION_JSON )
	public ArrayList<UserGroupConfiguration> getUserGroups() {
		// Builds a new list from the model's values on each call. A server with no groups gives an
		// empty JSON array.
		return new ArrayList<UserGroupConfiguration>(coreServerConfigurationModel.getUserGroups().values());
	}

	@GET
	@Path("{id}")
	@Produces( MediaType.APPLICATION_JSON )
	public UserGroupConfiguration getUserGroup(@PathParam("id") String id) {
		// Looks the group up through the id index and turns a miss into 404 instead of a null
		// body. The other methods here reuse it as their existence check.
		UserGroupConfiguration userGroupConfiguration = coreServerConfigurationModel.getUserGroups().get("id", id);
		if (userGroupConfiguration == null) {
			throw new ResourceInternalServerException("A user group with the given id does not exist", Response.Status.NOT_FOUND);
		}
		return userGroupConfiguration;
	}

	@POST
	@Consumes( MediaType.APPLICATION_JSON )
	public Response createNewUserGroup(@Context UriInfo uriInfo, UserGroupConfiguration userGroupConfiguration) {
		// Validation and both uniqueness checks run before the try block. Their 412 and 409 errors
		// therefore reach the client unchanged, not rewrapped as 500, and nothing is sent when
		// they fail.
		verifyUserGroup(userGroupConfiguration);
		if (coreServerConfigurationModel.getUserGroups().containsIndex("id", userGroupConfiguration.getId())) {
			throw new ResourceInternalServerException("A user group with the given id already exists", Response.Status.CONFLICT);
		}
		if (coreServerConfigurationModel.getUserGroups().containsIndex("displayName", userGroupConfiguration.getDisplayName())) {
			throw new ResourceInternalServerException("A user group with the given displayName already exists", Response.Status.CONFLICT);
		}
		try {
			UserGroupConfigurationAddRequest userGroupConfigurationAddRequest = new UserGroupConfigurationAddRequest(userGroupConfiguration);
			Future<?> future = requestClient.send("com.evleren.panel.server.core.config.request-" + coreServerConfigurationModel.getServerId(), userGroupConfigurationAddRequest, null);
			Reply reply = (Reply) future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
			if (reply.getException() != null) {
				throw reply.getException();
			}

			// The Location header is the request URI with the client-supplied id appended. For
			// example, an id of g1 posted to …/groups gives …/groups/g1.
			return Response.created(uriInfo.getAbsolutePathBuilder().path(userGroupConfiguration.getId()).build()).build();
		} catch (Exception e) {
			// Any failure inside the try, including an exception returned in the reply, is logged
			// and mapped to 500.
			logger.error("Failed to create user group", e);
			throw new ResourceInternalServerException("Failed to create user group", Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateUserGroup(@PathParam("id") String id, UserGroupConfiguration userGroupConfiguration) {
		verifyUserGroup(userGroupConfiguration);
		// The check uses the path id, not the id in the body.
		if (id.equals(UserGroupConfiguration.allUserGroupConfigId)) {
			throw new ResourceInternalServerException("Cannot edit the default user group", Response.Status.FORBIDDEN);
		}

		UserGroupConfiguration userGroupConfigurationIndex = coreServerConfigurationModel.getUserGroups().get("displayName", userGroupConfiguration.getDisplayName());
		// The conflict check only matters when another group already holds the name. For example,
		// renaming group a to "Ops" while group b is "Ops" gives 409, but group a resubmitting its
		// own name passes.
		if (userGroupConfigurationIndex != null && !userGroupConfigurationIndex.getId().equals(id)) {
			throw new ResourceInternalServerException("A user group with the given displayName already exists", Response.Status.CONFLICT);
		}
		// Only the display name is taken from the body. Every other field comes from the copy of
		// the stored group, and getUserGroup gives 404 for an unknown id, outside any try.
		UserGroupConfiguration copyUserGroupConfiguration = (UserGroupConfiguration) getUserGroup(id).copy();
		copyUserGroupConfiguration.setDisplayName(userGroupConfiguration.getDisplayName());

		// This calls the inherited single-argument overload, which sends the edit request and maps
		// its failures to 500.
		updateUserGroup(copyUserGroupConfiguration);
	}

	@DELETE
	@Path("{id}")
	public void deleteUserGroup(@PathParam("id") String id) {
		if (id.equals(UserGroupConfiguration.allUserGroupConfigId)) {
			throw new ResourceInternalServerException("Cannot delete the default user group", Response.Status.FORBIDDEN);
		}

		// The group is fetched before the try, so an unknown id gives a plain 404 and no delete
		// request is sent.
		UserGroupConfiguration userGroupConfiguration = getUserGroup(id);
		try {
			// The delete request takes a set, so the single group is wrapped in a one-element set.
			Set<UserGroupConfiguration> set = new HashSet<UserGroupConfiguration>();
			set.add(userGroupConfiguration);
			UserGroupConfigurationDeleteRequest userGroupConfigurationDeleteRequest = new UserGroupConfigurationDeleteRequest(set);
			Future<?> future = requestClient.send("com.evleren.panel.server.core.config.request-" + coreServerConfigurationModel.getServerId(), userGroupConfigurationDeleteRequest, null);
			Reply reply = (Reply) future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
			if (reply.getException() != null) {
				throw reply.getException();
			}
		} catch (Exception e) {
			logger.error("Failed to delete user group", e);
			throw new ResourceInternalServerException("Failed to delete user group", Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}

	@Path("{id}/users")
	public UserGroupUserProvider getUserGroupUserPovider(@PathParam("id") String id) {
		// Resolving the group here makes every /{id}/users call on an unknown id fail with 404.
		// The sub-resource is handed the looked-up group object.
		UserGroupConfiguration userGroupConfiguration = getUserGroup(id);
		return new UserGroupUserProvider(coreServerConfigurationModel, userGroupConfiguration, requestClient);
	}
}
