/*
 * Manages which configured Asterisk extensions belong to one extension group, as a JAX-RS
 * sub-resource created per request by the group provider. Reads come straight from the group's
 * extension index. Add and delete refuse the default group with 403. They resolve the extension in
 * the server-wide extension index and check membership in the group. The change is then applied to
 * the group's copy(), which goes to the inherited updateExtGroup.
 */
package com.evleren.panel.rest.asterisk.providers.extension_group;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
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

public class AsteriskExtensionGroupConfigExtenProvider extends BaseAsteriskExtensionGroupProvider {

	/**
	 * Group chosen by the {id} path segment of the parent; all reads and the starting point of
	 * each change come from it.
	 */
	private final AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration;

	public AsteriskExtensionGroupConfigExtenProvider(CoreServerConfigurationModel coreServerConfigurationModel, AsteriskConfigurationModel asteriskConfigurationModel, AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration, RequestClient requestClient) {
		super(coreServerConfigurationModel, asteriskConfigurationModel, requestClient);
		this.asteriskExtensionGroupConfiguration = asteriskExtensionGroupConfiguration;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<AsteriskExtensionConfiguration> getAsteriskExtensionConfigurations() {
		// New list built from the group's extension index; it is empty when the group has no
		// extensions.
		return new ArrayList<>(this.asteriskExtensionGroupConfiguration.getExtensions().values());
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public AsteriskExtensionConfiguration getAsteriskExtensionConfiguration(@PathParam("id") String id) {
		// Looks only inside this group, so an extension that exists globally but is not a member
		// still gets 404.
		AsteriskExtensionConfiguration asteriskExtensionConfiguration = this.asteriskExtensionGroupConfiguration.getExtensions().get("id", id);
		if (asteriskExtensionConfiguration == null) {
			throw new ResourceInternalServerException("An extension with the given id does not exist", Response.Status.NOT_FOUND);
		}
		return asteriskExtensionConfiguration;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addNewExtensionConfiguration(@Context UriInfo uriInfo, AsteriskExtensionConfiguration newAsteriskExtensionConfiguration) {
		// Mutations are blocked with 403 when this group's id equals allExtensionGroupConfigId,
		// while reads stay allowed. The check runs before any lookup, so even an unknown extension
		// id gets 403 on the default group.
		if (this.asteriskExtensionGroupConfiguration.getId().equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
			throw new ResourceInternalServerException("Cannot modify the default extension group", Response.Status.FORBIDDEN);
		}

		// The id is resolved in the Asterisk model's global extension index rather than in the
		// group, so only configured extensions can join. The stored object, not the request body,
		// is what gets added.
		AsteriskExtensionConfiguration asteriskExtensionConfiguration = this.asteriskConfigurationModel.getExtensions().get("id", newAsteriskExtensionConfiguration.getId());
		if (asteriskExtensionConfiguration == null) {
			throw new ResourceInternalServerException("An extension with the given id does not exist", Response.Status.NOT_FOUND);
		}
		// Membership is tested with the stored extension's id; adding the same extension twice
		// gives 409 on the second request.
		if (this.asteriskExtensionGroupConfiguration.getExtensions().containsIndex("id", asteriskExtensionConfiguration.getId())) {
			throw new ResourceInternalServerException("The specified extension already exists in the extension group", Response.Status.CONFLICT);
		}
		// The edit is made on the object returned by copy(), not on the held group, and that
		// object is handed to updateExtGroup.
		AsteriskExtensionGroupConfiguration groupConfiguration = this.asteriskExtensionGroupConfiguration.copy();
		groupConfiguration.addExtension(asteriskExtensionConfiguration);
		updateExtGroup(groupConfiguration);
		// The Location header appends the body's id to the request path, e.g. .../extensions plus
		// id 1001 becomes .../extensions/1001.
		URI uri = uriInfo.getAbsolutePathBuilder().path(newAsteriskExtensionConfiguration.getId()).build();
		return Response.created(uri).build();
	}

	@DELETE
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteAsteriskExtensionConfiguration(@PathParam("id") String id) {
		if (this.asteriskExtensionGroupConfiguration.getId().equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
			throw new ResourceInternalServerException("Cannot modify the default extension group", Response.Status.FORBIDDEN);
		}

		// The global lookup runs first, so an id that is no longer a configured extension gets 404
		// even if the group still lists it.
		AsteriskExtensionConfiguration asteriskExtensionConfiguration = this.asteriskConfigurationModel.getExtensions().get("id", id);
		if (asteriskExtensionConfiguration == null) {
			throw new ResourceInternalServerException("An extension with the given id does not exist", Response.Status.NOT_FOUND);
		}
		if (!this.asteriskExtensionGroupConfiguration.getExtensions().containsIndex("id", asteriskExtensionConfiguration.getId())) {
			// A configured extension that is not in the group is answered with 409, not 404.
			throw new ResourceInternalServerException("The specified extension does not exists in the extension group", Response.Status.CONFLICT);
		}
		AsteriskExtensionGroupConfiguration groupConfiguration = this.asteriskExtensionGroupConfiguration.copy();
		groupConfiguration.removeExtension(asteriskExtensionConfiguration);
		updateExtGroup(groupConfiguration);
	}

}
