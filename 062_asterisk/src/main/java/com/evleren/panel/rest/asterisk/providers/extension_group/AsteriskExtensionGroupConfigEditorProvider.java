/*
 * Serves the editor list of one extension group as a JAX-RS sub-resource. The read endpoints
 * return entries from the group's editor index. Add and remove first resolve the user in the core
 * server's user index and check membership. They then apply the change to the result of the
 * group's copy() and hand that object to the inherited updateExtGroup. The group is fixed when the
 * parent provider constructs this object for the request.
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

public class AsteriskExtensionGroupConfigEditorProvider extends BaseAsteriskExtensionGroupProvider {

	/**
	 * Group resolved by the parent locator from the {id} in the path; every endpoint reads its
	 * editors, and each mutation starts from its copy().
	 */
	private final AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration;

	public AsteriskExtensionGroupConfigEditorProvider(CoreServerConfigurationModel coreServerConfigurationModel, AsteriskConfigurationModel asteriskConfigurationModel, AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration, RequestClient requestClient) {
		super(coreServerConfigurationModel, asteriskConfigurationModel, requestClient);
		this.asteriskExtensionGroupConfiguration = asteriskExtensionGroupConfiguration;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<UserConfiguration> getEditorConfigurations() {
		// Copies the index values into a new list for JSON output; a group with no editors yields
		// an empty array.
		return new ArrayList<>(this.asteriskExtensionGroupConfiguration.getEditors().values());
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserConfiguration getEditorConfiguration(@PathParam("id") String id) {
		// A null from the "id" index means the user is not an editor of this group, which is
		// answered with 404.
		UserConfiguration userConfiguration = this.asteriskExtensionGroupConfiguration.getEditors().get("id", id);
		if (userConfiguration == null) {
			throw new ResourceInternalServerException("An editor with the given id does not exist in this extension group", Response.Status.NOT_FOUND);
		}
		return userConfiguration;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addEditorConfiguration(@Context UriInfo uriInfo, UserConfiguration newUserConfiguration) {
		// Only the id of the request body is used: the stored user from the core model is what
		// gets added, and the body's other fields are not read here.
		UserConfiguration userConfiguration = this.coreServerConfigurationModel.getUsers().get("id", newUserConfiguration.getId());
		if (userConfiguration == null) {
			throw new ResourceInternalServerException("A user with the given id does not exist", Response.Status.NOT_FOUND);
		}
		// Duplicate guard: adding editor u7 succeeds once, and a second identical POST gets 409.
		if (this.asteriskExtensionGroupConfiguration.getEditors().containsIndex("id", newUserConfiguration.getId())) {
			throw new ResourceInternalServerException("The specified editor already exists in the extension group", Response.Status.CONFLICT);
		}
		// There is no default-group check here, so the default group's editors can be changed too.
		// The edit goes into the object returned by copy(), not into the held group, and that
		// object is passed to updateExtGroup.
		AsteriskExtensionGroupConfiguration groupConfiguration = this.asteriskExtensionGroupConfiguration.copy();
		groupConfiguration.addEditor(userConfiguration);
		updateExtGroup(groupConfiguration);
		// Location header for the 201 reply: a POST to .../editors whose body has id u7 yields
		// .../editors/u7.
		URI uri = uriInfo.getAbsolutePathBuilder().path(newUserConfiguration.getId()).build();
		return Response.created(uri).build();
	}

	@DELETE
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteEditorConfiguration(@PathParam("id") String id) {
		// Removal needs the id to exist first as a core user (404 if not) and then as an editor of
		// this group (409 if not), checked in that order.
		UserConfiguration userConfiguration = this.coreServerConfigurationModel.getUsers().get("id", id);
		if (userConfiguration == null) {
			throw new ResourceInternalServerException("A user with the given id does not exist", Response.Status.NOT_FOUND);
		}
		if (!this.asteriskExtensionGroupConfiguration.getEditors().containsIndex("id", id)) {
			throw new ResourceInternalServerException("The specified editor does not exists in the extension group", Response.Status.CONFLICT);
		}
		AsteriskExtensionGroupConfiguration groupConfiguration = this.asteriskExtensionGroupConfiguration.copy();
		groupConfiguration.removeEditor(userConfiguration);
		updateExtGroup(groupConfiguration);
	}

}
