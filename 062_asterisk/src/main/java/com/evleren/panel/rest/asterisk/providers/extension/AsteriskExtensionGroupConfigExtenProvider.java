/*
 * Serves the extensions that belong to a single extension group. Reads come from the group's own
 * extension collection. Add and delete first check the id against the global model's extensions
 * and then against group membership. They then change a copy of the group and send that copy
 * through AsteriskExtensionGroupConfigProvider.updateExtensionGroupConfiguration with
 * updatePermissions false. This method never calls addExtension or removeExtension on the group
 * object it holds.
 */
package com.evleren.panel.rest.asterisk.providers.extension;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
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

public class AsteriskExtensionGroupConfigExtenProvider extends
		AbstractAsteriskExtensionConfigProvider {

	/**
	 * The group this resource is scoped to; it is fixed at construction and used for every read
	 * and membership check.
	 */
	private AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration;

	public AsteriskExtensionGroupConfigExtenProvider(CoreServerConfigurationModel coreServerConfigurationModel,
			AsteriskConfigurationModel asteriskConfigurationModel,
			AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration) {
		super(coreServerConfigurationModel, asteriskConfigurationModel);

		this.asteriskExtensionGroupConfiguration = asteriskExtensionGroupConfiguration;
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public ArrayList<AsteriskExtensionConfiguration> getAsteriskExtensionConfigurations() {
		// Returns a new list built from the current values, so later changes to the group do not
		// show up in a list already returned.
		return new ArrayList<AsteriskExtensionConfiguration>(
				asteriskExtensionGroupConfiguration.getExtensions().values());
	}

	@GET
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public AsteriskExtensionConfiguration getAsteriskExtensionConfiguration(
			@PathParam("id") String id) {
		// Searches only this group's "id" index, so an extension that exists globally but is not a
		// member gives 404.
		AsteriskExtensionConfiguration configuration = asteriskExtensionGroupConfiguration
				.getExtensions().get("id", id);

		if (configuration == null) {
			throw new ResourceInternalServerException(
					"An extension with the given id does not exist",
					Response.Status.NOT_FOUND);
		}

		return configuration;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addNewExtensionConfiguration(@Context UriInfo uri,
			AsteriskExtensionConfiguration configuration) {

		// Only the id from the body is used; the stored global extension object, not the posted
		// one, is what gets added. For example, posting {id:"ext1"} when ext1 exists globally but
		// not in the group sends an edit with ext1 added and answers 201 with a Location ending in
		// /ext1.
		AsteriskExtensionConfiguration asteriskExtensionConfiguration = asteriskConfigurationModel
				.getExtensions()
				.get("id", configuration.getId());

		if (asteriskExtensionConfiguration == null) {
			throw new ResourceInternalServerException(
					"An extension with the given id does not exist",
					Response.Status.NOT_FOUND);
		}

		// An extension that is already a member gives 409 rather than a silent no-op.
		if (asteriskExtensionGroupConfiguration.getExtensions().containsIndex(
				"id",
				asteriskExtensionConfiguration.getId())) {
			throw new ResourceInternalServerException(
					"The specified extension already exists in the extension group",
					Response.Status.CONFLICT);
		}

		// The change is made on a copy; the held group is left for the model update to replace.
		AsteriskExtensionGroupConfiguration copy = (AsteriskExtensionGroupConfiguration) asteriskExtensionGroupConfiguration
				.copy();

		copy.addExtension(asteriskExtensionConfiguration);

		// Passes false, so no permission update follows this membership edit; a failure surfaces
		// as the exception thrown by that helper.
		AsteriskExtensionGroupConfigProvider.updateExtensionGroupConfiguration(
				coreServerConfigurationModel, asteriskConfigurationModel,
				copy, false);

		// The Location uses the id from the body, which the lookup above has just matched.
		return Response.created(
				uri.getAbsolutePathBuilder().path(configuration.getId())
						.build()).build();
	}

	@DELETE
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Override
	public void deleteAsteriskExtensionConfiguration(
			@PathParam("id") String id) {
		AsteriskExtensionConfiguration asteriskExtensionConfiguration = asteriskConfigurationModel
				.getExtensions().get("id", id);

		// An id unknown to the global model gives 404 before membership is checked.
		if (asteriskExtensionConfiguration == null) {
			throw new ResourceInternalServerException(
					"An extension with the given id does not exist",
					Response.Status.NOT_FOUND);
		}

		// A known extension that is not in this group gives 409, not 404.
		if (!asteriskExtensionGroupConfiguration.getExtensions().containsIndex(
				"id",
				asteriskExtensionConfiguration.getId())) {
			throw new ResourceInternalServerException(
					"The specified extension does not exists in the extension group",
					Response.Status.CONFLICT);
		}

		AsteriskExtensionGroupConfiguration copy = (AsteriskExtensionGroupConfiguration) asteriskExtensionGroupConfiguration
				.copy();

		copy.removeExtension(asteriskExtensionConfiguration);

		// The method returns nothing, so a successful delete produces an empty JAX-RS response.
		AsteriskExtensionGroupConfigProvider.updateExtensionGroupConfiguration(
				coreServerConfigurationModel, asteriskConfigurationModel,
				copy, false);
	}

}
