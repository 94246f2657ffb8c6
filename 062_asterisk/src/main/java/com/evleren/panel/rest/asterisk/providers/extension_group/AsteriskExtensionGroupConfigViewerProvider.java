/*
 * Serves REST endpoints that list, fetch, add and remove the viewers of one extension group, which
 * is supplied as a configuration object when the provider is built. Reads come straight from that
 * object's viewer collection, looked up through its "id" index. Add and delete first check the id
 * against the core server's users and then against the group's viewers. They then apply the change
 * to a copy of the group and hand that copy to updateExtGroup, which sends it as an edit request.
 */
package com.evleren.panel.rest.asterisk.providers.extension_group;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class AsteriskExtensionGroupConfigViewerProvider extends
		BaseAsteriskExtensionGroupProvider {
	/**
	 * Set once in the constructor; every endpoint reads viewers from this object, and edits are
	 * built on copies of it.
	 */
	private final AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration;

	public AsteriskExtensionGroupConfigViewerProvider(
			CoreServerConfigurationModel coreServerConfigurationModel,
			AsteriskConfigurationModel asteriskConfigurationModel,
			AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration,
			RequestClient client) {
		super(coreServerConfigurationModel, asteriskConfigurationModel, client);
		this.asteriskExtensionGroupConfiguration = asteriskExtensionGroupConfiguration;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<UserConfiguration> getViewerConfigurations() {
		// Copies the viewer values into a new list for the JSON response rather than returning the
		// collection itself.
		return new ArrayList<UserConfiguration>(
				asteriskExtensionGroupConfiguration.getViewers().values());
	}

	@Path("{id}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public UserConfiguration getViewerConfiguration(@PathParam("id") String id) {
		// A missing viewer is reported by throwing with NOT_FOUND, never by returning null.
		UserConfiguration userConfiguration = asteriskExtensionGroupConfiguration
				.getViewers().get("id", id);

		if (userConfiguration == null) {
			throw new ResourceInternalServerException(
					"A viewer with the given id does not exist in this extension group",
					Response.Status.NOT_FOUND);
		}

		return userConfiguration;

	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addViewerConfiguration(@Context UriInfo uriInfo,
			UserConfiguration userConfiguration) {
		// The viewer added is the user object taken from the core server's users by the body's id;
		// no other field of the body is used.
		UserConfiguration selectedUser = coreServerConfigurationModel
				.getUsers().get("id", userConfiguration.getId());
		if (selectedUser == null) {
			throw new ResourceInternalServerException(
					"A user with the given id does not exist", Response.Status.NOT_FOUND);
		}
		if (asteriskExtensionGroupConfiguration.getViewers().containsIndex(
				"id", userConfiguration.getId())) {
			throw new ResourceInternalServerException(
					"The specified viewer already exists in the extension group",
					Response.Status.CONFLICT);
		}
		// The edit goes on the copy, not on the held field, and the copy is what updateExtGroup
		// sends.
		AsteriskExtensionGroupConfiguration clone = asteriskExtensionGroupConfiguration
				.copy();
		clone.addViewer(selectedUser);
		updateExtGroup(clone);
		// Location is the request path plus the id, so a POST with id u7 answers 201 with that
		// path followed by /u7.
		UriBuilder builder = uriInfo.getAbsolutePathBuilder();
		builder.path(userConfiguration.getId());
		return Response.created(builder.build()).build();
	}

	@Path("{id}")
	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteViewerConfiguration(@PathParam("id") String id) {
		// The id must exist among core users before the viewer check runs, so a viewer whose user
		// is gone from the core users is rejected with NOT_FOUND.
		UserConfiguration selectedUser = coreServerConfigurationModel
				.getUsers().get("id", id);
		if (selectedUser == null) {
			throw new ResourceInternalServerException(
					"A user with the given id does not exist", Response.Status.NOT_FOUND);
		}
		if (!asteriskExtensionGroupConfiguration.getViewers().containsIndex(
				"id", id)) {
			// An id that is a user but not a viewer of this group is rejected with CONFLICT.
			throw new ResourceInternalServerException(
					"The specified viewer does not exists in the extension group",
					Response.Status.CONFLICT);
		}
		AsteriskExtensionGroupConfiguration clone = asteriskExtensionGroupConfiguration
				.copy();
		clone.removeViewer(selectedUser);
		updateExtGroup(clone);
	}
}
