/*
 * Base for REST resources whose items carry user and user-group permission sets. A subclass
 * resolves the item for a path id through getIPermissibleConfiguration, and the two locators pass
 * that item, with the server configuration model, to the user or user-group permission-set
 * sub-resources. Every edit made by those sub-resources ends in updatePermissable, which sends a
 * PermissionEditRequest to the owning server and waits for its reply.
 */
package com.evleren.panel.rest.core.providers.permission;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.admin.request.permission.PermissionEditRequest;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.rest.core.CoreRestResourceProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;
import com.evleren.panel.lib.util.Constants;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PermissibleProvider {
	private static final Logger logger = LoggerFactory.getLogger(PermissibleProvider.class);
	protected CoreServerConfigurationModel coreServerConfigurationModel;
	public PermissibleProvider(CoreServerConfigurationModel coreServerConfigurationModel){
		this.coreServerConfigurationModel=coreServerConfigurationModel;
	}
	/**
	 * This is a sub-resource locator with no HTTP method annotation, so the subclass resolves the
	 * id on each request before the user permission-set provider handles the rest of the path.
	 */
	@Path("{id}/userPermissions")
	public UserPermissionSetProvider getUserPermissionSetProvider(@PathParam("id") String userId){
		return new UserPermissionSetProvider(coreServerConfigurationModel, getIPermissibleConfiguration(userId));
	}
	@Path("{id}/userGroupPermissions")
	public UserGroupPermissionSetProvider getUserGroupPermissionSetProvider(@PathParam("id") String groupId){
		return new UserGroupPermissionSetProvider(coreServerConfigurationModel, getIPermissibleConfiguration(groupId));
	}
	/**
	 * The calling request thread blocks for up to REQUEST_MANAGER_REPLY_TIMEOUT milliseconds. Each
	 * failure ends up as a ResourceInternalServerException with status 500: a timeout, an
	 * interrupted wait, an exception carried in the reply, or a null instance or request client
	 * when the provider is not active.
	 */
	public static void updatePermissable(CoreServerConfigurationModel coreServerConfigurationModel,IPermissibleConfiguration permissibleConfiguration){
		try {
			PermissionEditRequest request=new PermissionEditRequest(permissibleConfiguration);
			// the request address is specific to the server owning the configuration
			Reply reply=CoreRestResourceProvider.getInstance().getRequestClient().send("com.evleren.panel.server.core.config.permission.request-" +coreServerConfigurationModel.getServerId(), request, null).get(Constants.REQUEST_MANAGER_REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
			// A failure on the server arrives inside the reply rather than by failing the future,
			// so it is rethrown here to reach the shared catch block.
			if (reply.getException()!=null) throw reply.getException();
		}
		catch(Exception e){
			logger.error("Failed to update permissions",e);
			throw new ResourceInternalServerException("Failed to update permissions", Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}
	/**
	 * Both locators above call this with the raw path id, so each lookup failure is reported by
	 * the implementation.
	 */
	protected abstract IPermissibleConfiguration getIPermissibleConfiguration(String id);
}
