/*
 * Root JAX-RS resource for extension groups held in the Asterisk configuration model's
 * extension-group index. Listing and lookup read that index. Create validates the body and sends a
 * create request through the inherited sendAndProcessRequest. Update edits a copy() of the stored
 * group and passes it to updateExtGroup, and delete sends a delete request. Four sub-resource
 * locators resolve a group and hand it to the extension, user, viewer and editor providers. The
 * group whose id is allExtensionGroupConfigId cannot be deleted or renamed.
 */
package com.evleren.panel.rest.asterisk.providers.extension_group;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupDeleteRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.net.URI;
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
import javax.ws.rs.core.UriInfo;

public class AsteriskExtensionGroupConfigProvider extends BaseAsteriskExtensionGroupProvider {

	public AsteriskExtensionGroupConfigProvider(CoreServerConfigurationModel coreServerConfigurationModel, AsteriskConfigurationModel asteriskConfigurationModel, RequestClient requestClient) {
		super(coreServerConfigurationModel, asteriskConfigurationModel, requestClient);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<AsteriskExtensionGroupConfiguration> getAsteriskExtensionGroupConfigurations() {
		// Copies the index values into a fresh list; with no groups configured the result is an
		// empty array.
		return new ArrayList<>(this.asteriskConfigurationModel.getExtensionGroups().values());
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public AsteriskExtensionGroupConfiguration getAsteriskExtensionGroupConfiguration(@PathParam("id") String id) {
		// Shared lookup: update, delete and all four locators call it, so each answers a missing
		// group with the same 404.
		AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration = this.asteriskConfigurationModel.getExtensionGroups().get("id", id);
		if (asteriskExtensionGroupConfiguration == null) {
			throw new ResourceInternalServerException("An extension group with the given id does not exist", Response.Status.NOT_FOUND);
		}
		return asteriskExtensionGroupConfiguration;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addNewExtensionGroupConfiguration(@Context UriInfo uriInfo, AsteriskExtensionGroupConfiguration newAsteriskExtensionGroupConfiguration) {
		// The missing-name 412 comes before both uniqueness checks.
		verifyExtensionGroupConfig(newAsteriskExtensionGroupConfiguration);

		// The id is checked first, then displayName. With an existing group g1 named Sales, a POST
		// of g1/Support gets the id 409 and a POST of g2/Sales gets the displayName 409.
		if (this.asteriskConfigurationModel.getExtensionGroups().containsIndex("id", newAsteriskExtensionGroupConfiguration.getId())) {
			throw new ResourceInternalServerException("An extension group with the given id already exists", Response.Status.CONFLICT);
		}
		if (this.asteriskConfigurationModel.getExtensionGroups().containsIndex("displayName", newAsteriskExtensionGroupConfiguration.getDisplayName())) {
			throw new ResourceInternalServerException("An extension group with the given displayName already exists", Response.Status.CONFLICT);
		}

		AsteriskExtensionGroupCreateRequest asteriskExtensionGroupCreateRequest = new AsteriskExtensionGroupCreateRequest(newAsteriskExtensionGroupConfiguration);
		URI uri = uriInfo.getAbsolutePathBuilder().path(newAsteriskExtensionGroupConfiguration.getId()).build();
		// 201 and the URI built from the request path plus the new id are passed to
		// sendAndProcessRequest, whose Response is returned to the client.
		return sendAndProcessRequest(asteriskExtensionGroupCreateRequest, 201, uri);
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateAsteriskExtensionGroupConfiguration(@PathParam("id") String id, AsteriskExtensionGroupConfiguration updatedAsteriskExtensionGroupConfiguration) {
		verifyExtensionGroupConfig(updatedAsteriskExtensionGroupConfiguration);

		// A name clash counts only against another group. Re-saving g1 as Sales finds g1 itself
		// and passes, while renaming g2 to Sales gets 409. This runs before the existence lookup,
		// so an unknown id whose name is taken answers 409 rather than 404.
		AsteriskExtensionGroupConfiguration conflict = this.asteriskConfigurationModel.getExtensionGroups().get("displayName", updatedAsteriskExtensionGroupConfiguration.getDisplayName());
		if (conflict != null && !conflict.getId().equals(id)) {
			throw new ResourceInternalServerException("An extension group with the given extension displayName already exists", Response.Status.CONFLICT);
		}
		// Throws 404 for an unknown id; the edits below go into the object returned by copy().
		AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration = this.getAsteriskExtensionGroupConfiguration(id).copy();
		// For the default group the submitted displayName must equal the stored one, but
		// publicGroup may still be changed.
		if (id.equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
			if (!asteriskExtensionGroupConfiguration.getDisplayName().equals(updatedAsteriskExtensionGroupConfiguration.getDisplayName())) {
				throw new ResourceInternalServerException("Cannot update the display name of the default extension group", Response.Status.FORBIDDEN);
			}
		}
		// Only displayName and publicGroup are taken from the body; the path id alone picks the
		// group, so an id in the body is not used.
		asteriskExtensionGroupConfiguration.setDisplayName(updatedAsteriskExtensionGroupConfiguration.getDisplayName());
		asteriskExtensionGroupConfiguration.setPublicGroup(updatedAsteriskExtensionGroupConfiguration.isPublicGroup());
		updateExtGroup(asteriskExtensionGroupConfiguration);
	}

	@DELETE
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteAsteriskExtensionGroupConfiguration(@PathParam("id") String id) {
		// The default group is refused before any lookup, so this id gets 403 even if the group
		// were absent.
		if (id.equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
			throw new ResourceInternalServerException("Cannot delete the default extension group", Response.Status.FORBIDDEN);
		}

		AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration = this.getAsteriskExtensionGroupConfiguration(id);
		// The request is built from the stored group found above, not from a request body.
		AsteriskExtensionGroupDeleteRequest asteriskExtensionGroupDeleteRequest = new AsteriskExtensionGroupDeleteRequest(asteriskExtensionGroupConfiguration);
		sendAndProcessRequest(asteriskExtensionGroupDeleteRequest);
	}

	/**
	 * Sub-resource locator: the group is resolved, with 404 if absent, before the child provider
	 * is built, and the child keeps that group object for the request.
	 */
	@Path("{id}/extensions")
	public AsteriskExtensionGroupConfigExtenProvider getAsteriskExtensionGroupConfigExtenProvider(@PathParam("id") String id) {
		return new AsteriskExtensionGroupConfigExtenProvider(this.coreServerConfigurationModel, this.asteriskConfigurationModel, this.getAsteriskExtensionGroupConfiguration(id), this.requestClient);
	}

	@Path("{id}/users")
	public AsteriskExtensionGroupConfigUserProvider getAsteriskExtensionGroupConfigUserProvider(@PathParam("id") String id) {
		return new AsteriskExtensionGroupConfigUserProvider(this.coreServerConfigurationModel, this.asteriskConfigurationModel, this.getAsteriskExtensionGroupConfiguration(id), this.requestClient);
	}

	@Path("{id}/viewers")
	public AsteriskExtensionGroupConfigViewerProvider getAsteriskExtensionGroupConfigViewerProvider(@PathParam("id") String id) {
		return new AsteriskExtensionGroupConfigViewerProvider(this.coreServerConfigurationModel, this.asteriskConfigurationModel, this.getAsteriskExtensionGroupConfiguration(id), this.requestClient);
	}

	@Path("{id}/editors")
	public AsteriskExtensionGroupConfigEditorProvider getAsteriskExtensionGroupConfigEditorProvider(@PathParam("id") String id) {
		return new AsteriskExtensionGroupConfigEditorProvider(this.coreServerConfigurationModel, this.asteriskConfigurationModel, this.getAsteriskExtensionGroupConfiguration(id), this.requestClient);
	}

	/**
	 * Only null and "" are rejected with 412; a name of spaces such as " " passes.
	 */
	private static void verifyExtensionGroupConfig(AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration) {
		if (asteriskExtensionGroupConfiguration.getDisplayName() == null || asteriskExtensionGroupConfiguration.getDisplayName().equals("")) {
			throw new ResourceInternalServerException("No displayName provided", Response.Status.PRECONDITION_FAILED);
		}
	}

}
