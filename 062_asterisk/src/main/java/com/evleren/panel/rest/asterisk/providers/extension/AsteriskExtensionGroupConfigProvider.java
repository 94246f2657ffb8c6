/*
 * A CRUD resource for the extension groups of one Asterisk configuration model. Reads come from
 * the local model. Writes never change that model directly; instead they send create, edit or
 * delete requests to a request endpoint named by a fixed prefix plus the model's server id. Those
 * requests go through the communication service, reached via AsteriskRestResourceProvider's static
 * instance, so that component must be active. A reply that carries an exception is rethrown and
 * reported as 500. The group whose id equals allExtensionGroupConfigId can be neither updated nor
 * deleted. updateExtensionGroupConfiguration is static, so the per-group extension resource reuses
 * it.
 */
package com.evleren.panel.rest.asterisk.providers.extension;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.rest.asterisk.AsteriskRestResourceProvider;
import com.evleren.panel.rest.core.providers.permission.PermissibleProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskExtensionGroupConfigProvider extends PermissibleProvider {

	private AsteriskConfigurationModel asteriskConfigurationModel;

	private static final Logger logger = LoggerFactory
			.getLogger(AsteriskExtensionGroupConfigProvider.class);

	public AsteriskExtensionGroupConfigProvider(
			CoreServerConfigurationModel coreServerConfigurationModel,
			AsteriskConfigurationModel asteriskConfigurationModel) {
		super(coreServerConfigurationModel);

		this.asteriskConfigurationModel = asteriskConfigurationModel;
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public ArrayList<AsteriskExtensionGroupConfiguration> getAsteriskExtensionGroupConfigurations() {

		// A new list built from the current values, so it does not follow later changes to the
		// model.
		return new ArrayList<AsteriskExtensionGroupConfiguration>(
				asteriskConfigurationModel.getExtensionGroups().values());
	}

	@GET
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public AsteriskExtensionGroupConfiguration getAsteriskExtensionGroupConfiguration(
			@PathParam("id") String id) {
		// Looks the group up by its "id" index; update, delete and permission checks all go
		// through this method and get its 404.
		AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration = asteriskConfigurationModel
				.getExtensionGroups().get("id", id);

		if (asteriskExtensionGroupConfiguration == null) {
			throw new ResourceInternalServerException(
					"An extension group with the given id does not exist",
					Response.Status.NOT_FOUND);
		}

		return asteriskExtensionGroupConfiguration;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addNewExtensionGroupConfiguration(@Context UriInfo uri,
			AsteriskExtensionGroupConfiguration configuration) {
		// The displayName is checked first, so a request without a name gets 412 even when its id
		// is also a duplicate.
		verifyExtensionGroupConfig(configuration);

		// Both id and displayName must be unique among existing groups; a duplicate in either
		// gives 409.
		if (asteriskConfigurationModel.getExtensionGroups().containsIndex(
				"id",
				configuration.getId())) {
			throw new ResourceInternalServerException(
					"An extension group with the given id already exists",
					Response.Status.CONFLICT);
		}

		if (asteriskConfigurationModel.getExtensionGroups().containsIndex(
				"displayName",
				configuration.getDisplayName())) {
			throw new ResourceInternalServerException(
					"An extension group with the given displayName already exists",
					Response.Status.CONFLICT);
		}

		// Any exception in this block, including one carried back in the reply, becomes a 500 that
		// keeps the cause.
		try {
			AsteriskExtensionGroupCreateRequest request = new AsteriskExtensionGroupCreateRequest(
					configuration);

			// The target is specific to one server; for a server id "s1" the request goes to
			// com.evleren.panel.server.core.asterisk.config.request-s1.
			Reply reply = AsteriskRestResourceProvider
					.getInstance()
					.getComService()
					.getCommunicationManager()
					.getRequestConnection()
					.send("com.evleren.panel.server.core.asterisk.config.request-"
							+ asteriskConfigurationModel.getServerId(), request);

			// Rethrown so that it falls into the catch below and is wrapped as 500.
			if (reply.getException() != null) {
				throw reply.getException();
			}

			// Answers 201 with the request URI plus the new id; the local model is not updated
			// here.
			return Response.created(
					uri.getAbsolutePathBuilder().path(configuration.getId())
							.build()).build();
		} catch (Exception e) {
			logger.error("Failed to add extension group", e);
			throw new ResourceInternalServerException(
					"Failed to add extension group",
					Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateAsteriskExtensionGroupConfiguration(
			@PathParam("id") String id,
			AsteriskExtensionGroupConfiguration configuration) {
		// Validation runs before the default-group check, so a PUT on the default group with an
		// empty name gets 412, not 403.
		verifyExtensionGroupConfig(configuration);

		if (id.equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
			throw new ResourceInternalServerException(
					"Cannot update the default extension group",
					Response.Status.FORBIDDEN);
		}

		// A matching displayName is a conflict only when another group holds it. For example, PUT
		// on g1 keeping its own name "Sales" finds g1 itself and passes.
		AsteriskExtensionGroupConfiguration conflicting = asteriskConfigurationModel
				.getExtensionGroups()
				.get("displayName",
						configuration.getDisplayName());

		if (conflicting != null && !conflicting.getId().equals(id)) {
			throw new ResourceInternalServerException(
					"An extension group with the given extension displayName already exists",
					Response.Status.CONFLICT);
		}

		// The lookup gives 404 for an unknown id. Only restricted and displayName are taken from
		// the body; all other stored fields come from the copy.
		AsteriskExtensionGroupConfiguration copy = (AsteriskExtensionGroupConfiguration) getAsteriskExtensionGroupConfiguration(
				id).copy();

		// True only when the restriction flag changes: stored false and body true gives true,
		// while both true gives false.
		boolean updatePermissions = copy.isRestricted() ^ configuration
				.isRestricted();

		copy.setRestricted(configuration.isRestricted());
		copy.setDisplayName(configuration.getDisplayName());

		updateExtensionGroupConfiguration(coreServerConfigurationModel,
				asteriskConfigurationModel, copy, updatePermissions);
	}

	@DELETE
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteAsteriskExtensionGroupConfiguration(
			@PathParam("id") String id) {
		// The default-group check runs before the lookup, so the default id always gets 403, even
		// if no such group exists.
		if (id.equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
			throw new ResourceInternalServerException(
					"Cannot delete the default extension group",
					Response.Status.FORBIDDEN);
		}

		// Called outside the try, so an unknown id keeps its 404 instead of being wrapped as 500.
		AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration = getAsteriskExtensionGroupConfiguration(id);

		try {
			AsteriskExtensionGroupDeleteRequest request = new AsteriskExtensionGroupDeleteRequest(
					asteriskExtensionGroupConfiguration);

			Reply reply = AsteriskRestResourceProvider
					.getInstance()
					.getComService()
					.getCommunicationManager()
					.getRequestConnection()
					.send("com.evleren.panel.server.core.asterisk.config.request-"
							+ asteriskConfigurationModel.getServerId(), request);

			if (reply.getException() != null) {
				throw reply.getException();
			}
		} catch (Exception e) {
			logger.error("Failed to delete extension group", e);
			throw new ResourceInternalServerException(
					"Failed to delete extension group",
					Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}

	/**
	 * Rejects a null or empty name with 412; a name made only of whitespace passes.
	 */
	private static void verifyExtensionGroupConfig(
			AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration) {
		if ((asteriskExtensionGroupConfiguration.getDisplayName() == null)
				|| (asteriskExtensionGroupConfiguration.getDisplayName()
						.equals(""))) {
			throw new ResourceInternalServerException("No displayName provided",
					Response.Status.PRECONDITION_FAILED);
		}

	}

	/**
	 * Permission checks resolve ids through the same lookup, so an unknown id gives 404 there too.
	 */
	@Override
	protected IPermissibleConfiguration getIPermissibleConfiguration(String id) {
		return getAsteriskExtensionGroupConfiguration(id);
	}

	/**
	 * Sends an edit request carrying the whole group and, only if the reply has no exception and
	 * updatePermissions is true, updates permissions for it. A ResourceInternalServerException
	 * keeps its own status; any other failure is logged and turned into 500.
	 */
	public static void updateExtensionGroupConfiguration(CoreServerConfigurationModel coreServerConfigurationModel,
			AsteriskConfigurationModel asteriskConfigurationModel,
			AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration,
			boolean updatePermissions) {
		try {
			AsteriskExtensionGroupEditRequest request = new AsteriskExtensionGroupEditRequest(
					asteriskExtensionGroupConfiguration);

			Reply reply = AsteriskRestResourceProvider
					.getInstance()
					.getComService()
					.getCommunicationManager()
					.getRequestConnection()
					.send("com.evleren.panel.server.core.asterisk.config.request-"
							+ asteriskConfigurationModel.getServerId(), request);

			if (reply.getException() != null) {
				throw reply.getException();
			}

			// Skipped when restriction did not change, and always skipped for membership edits,
			// which pass false.
			if (updatePermissions) {
				updatePermissable(coreServerConfigurationModel,
						asteriskExtensionGroupConfiguration);
			}
		} catch (ResourceInternalServerException riException) {
			throw riException;
		} catch (Exception e) {
			logger.error("Failed to update extension group", e);
			throw new ResourceInternalServerException(
					"Failed to update extension group",
					Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}
}
