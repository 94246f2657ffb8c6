/*
 * Gives the user side of a permissible item's permission sets. It overrides the user endpoints
 * inherited from AbstractUserProvider so they list, fetch, add and remove user permission sets on
 * one item, and it routes {id}/permissions to a PermissionProvider. A user id is valid only if the
 * user exists in the server model and also has a set on this item. Writes build a changed copy of
 * the item and pass it to PermissibleProvider.updatePermissable, which waits for the server's
 * reply.
 */
package com.evleren.panel.rest.core.providers.permission;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.admin.model.PermissibleConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserPermissionSetConfig;
import com.evleren.panel.rest.core.providers.user.AbstractUserProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.Iterator;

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
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

public class UserPermissionSetProvider extends AbstractUserProvider {
	private IPermissibleConfiguration permissibleConfiguration;
	public UserPermissionSetProvider(CoreServerConfigurationModel coreServerConfigurationModel,IPermissibleConfiguration permissibleConfiguration){
		// The base class keeps the configuration model used below as coreServerConfigurationModel.
		// Its second constructor argument receives null here.
		super(coreServerConfigurationModel, null);
		this.permissibleConfiguration=permissibleConfiguration;
	}
	@Override
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<UserConfiguration> getUsers(){
		ArrayList<UserConfiguration> users=new ArrayList<UserConfiguration>();
		// There is one entry per user permission set, holding that set's user, in the iterator's
		// order. An empty result means the item has no user sets.
		for (final Iterator<UserPermissionSetConfig> i=permissibleConfiguration.getUserPermissionSets().iterator();i.hasNext();){
			users.add(i.next().getUser());
		}
		return users;
	}
	@Override
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserConfiguration getUser(@PathParam("id") String userId){
		// The user must exist in the server model and must also have a set on this item. Each
		// failed step gives a separate 404.
		UserConfiguration userConfiguration=coreServerConfigurationModel.getUsers().get("id",userId);
		if(userConfiguration==null) throw new ResourceInternalServerException("A user with the given id does not exist",Status.NOT_FOUND);
		UserPermissionSetConfig userPermissionSetConfig=permissibleConfiguration.getUserPermissionSets().get("user", userConfiguration);
		if(userPermissionSetConfig==null) throw new ResourceInternalServerException("A user permission set with the given user does not exist",Status.NOT_FOUND);
		return userConfiguration;
	}

	@Path("{id}/permissions")
	public PermissionProvider getPermissionProvider(@PathParam("id") String userId){
		UserConfiguration userConfiguration=coreServerConfigurationModel.getUsers().get("id",userId);
		if(userConfiguration==null) throw new ResourceInternalServerException("A user with the given id does not exist",Status.NOT_FOUND);
		UserPermissionSetConfig userPermissionSetConfig=permissibleConfiguration.getUserPermissionSets().get("user", userConfiguration);
		if(userPermissionSetConfig==null) throw new ResourceInternalServerException("A user permission set with the given user does not exist",Status.NOT_FOUND);
		// The set from the original item is passed on. Edits in PermissionProvider find the same
		// user's set again in a fresh copy.
		return new PermissionProvider(coreServerConfigurationModel, permissibleConfiguration, userPermissionSetConfig);
	}

	/**
	 * The id goes through getUser, so the same two 404 checks apply. The UserConfiguration found
	 * is then returned as the permissible item itself.
	 */
	protected IPermissibleConfiguration getIPermissibleConfiguration(
			String id) {
		return getUser(id);
	}
	@Override
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createNewUser(@Context UriInfo uriInfo,UserConfiguration user){
		PermissibleConfiguration permissibleConfiguration_=(PermissibleConfiguration)((PermissibleConfiguration)permissibleConfiguration).copy();
		// Only the posted user's id is used. The set is built from the stored user with that id.
		UserConfiguration userConfiguration=coreServerConfigurationModel.getUsers().get("id",user.getId());
		if(userConfiguration==null) throw new ResourceInternalServerException("A user with the given id does not exist",Status.NOT_FOUND);
		// A second set for a user already present on the copy is refused with 409.
		if(((IPermissibleConfiguration)permissibleConfiguration_).getUserPermissionSets().containsIndex("user", userConfiguration)) throw new ResourceInternalServerException("A user permission set for the given user already exists",Status.CONFLICT);
		((IPermissibleConfiguration)permissibleConfiguration_).addUserPermissionSet(new UserPermissionSetConfig(userConfiguration));
		PermissibleProvider.updatePermissable(coreServerConfigurationModel, (IPermissibleConfiguration)permissibleConfiguration_);
		// Location is the request's absolute path with the user id appended: a POST to
		// .../userPermissions with id u1 gives .../userPermissions/u1.
		return Response.created(uriInfo.getAbsolutePathBuilder().path(user.getId()).build()).build();
	}

	@Override
	@DELETE
	@Path("{id}")
	public void deleteUser(@PathParam("id") String userId){
		// The copy is taken first. A failed lookup below throws before anything is sent, and the
		// copy is discarded.
		PermissibleConfiguration permissibleConfiguration_=(PermissibleConfiguration)((PermissibleConfiguration)permissibleConfiguration).copy();
		UserConfiguration userConfiguration=coreServerConfigurationModel.getUsers().get("id",userId);
		if(userConfiguration==null) throw new ResourceInternalServerException("A user with the given id does not exist",Status.NOT_FOUND);
		// This lookup uses the copy, so removeUserPermissionSet acts on the object that is sent
		// rather than on the held item.
		UserPermissionSetConfig userPermissionSetConfig=((IPermissibleConfiguration)permissibleConfiguration_).getUserPermissionSets().get("user", userConfiguration);
		if(userPermissionSetConfig==null) throw new ResourceInternalServerException("A user permission set for the given user does not exist",Status.NOT_FOUND);
		((IPermissibleConfiguration)permissibleConfiguration_).removeUserPermissionSet(userPermissionSetConfig);
		PermissibleProvider.updatePermissable(coreServerConfigurationModel, (IPermissibleConfiguration)permissibleConfiguration_);
	}
}
