/*
 * A base JAX-RS resource for a collection of extensions. Subclasses supply list, lookup, add and
 * delete, and this class fixes the HTTP mappings for them. It rejects PUT and hands out a
 * sub-resource for an extension's managing user. Permission checks inherited from
 * PermissibleProvider resolve ids through getAsteriskExtensionConfiguration, so an unknown id
 * fails with whatever that lookup throws.
 */
package com.evleren.panel.rest.asterisk.providers.extension;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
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

public abstract class AbstractAsteriskExtensionConfigProvider extends
		PermissibleProvider {

	/**
	 * Protected so subclasses can look up extensions in the global model, not only in their own
	 * scoped collection.
	 */
	protected AsteriskConfigurationModel asteriskConfigurationModel;

	public AbstractAsteriskExtensionConfigProvider(
			CoreServerConfigurationModel coreServerConfigurationModel,
			AsteriskConfigurationModel asteriskConfigurationModel) {
		super(coreServerConfigurationModel);

		this.asteriskConfigurationModel = asteriskConfigurationModel;
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public abstract ArrayList<AsteriskExtensionConfiguration> getAsteriskExtensionConfigurations();

	@GET
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public abstract AsteriskExtensionConfiguration getAsteriskExtensionConfiguration(
			@PathParam("id") String id);

	/**
	 * Has no HTTP method annotation, so it acts as a sub-resource locator and JAX-RS hands the
	 * rest of the path to the returned object. The lookup runs first, so an unknown id fails
	 * before the sub-resource is built.
	 */
	@Path("{id}/managingUser")
	@Consumes(MediaType.APPLICATION_JSON)
	public AsteriskExtensionUserProvider getAsteriskExtensionUserProvider(
			@PathParam("id") String id) {
		return new AsteriskExtensionUserProvider(coreServerConfigurationModel,
				asteriskConfigurationModel,
				getAsteriskExtensionConfiguration(id), null);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public abstract Response addNewExtensionConfiguration(@Context UriInfo uri,
			AsteriskExtensionConfiguration configuration);

	/**
	 * Every PUT fails with status 405 and an empty message, whatever the id or body; a subclass
	 * must override this to allow updates.
	 */
	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateAsteriskExtensionConfiguration(
			@PathParam("id") String id,
			AsteriskExtensionConfiguration configuration) {
		// 405 Method Not Allowed
		throw new ResourceInternalServerException("", 405);
	}

	@DELETE
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public abstract void deleteAsteriskExtensionConfiguration(
			@PathParam("id") String id);

	@Override
	protected IPermissibleConfiguration getIPermissibleConfiguration(String id) {
		return getAsteriskExtensionConfiguration(id);
	}
}
