/*
 * Exposes the user groups that have a permission set on one permissible item. GET lists or fetches
 * those groups, POST attaches a new set for an existing group, DELETE removes a group's set, and
 * {id}/permissions leads to a PermissionProvider for that set's strings. A group id is first
 * resolved against the server model's user groups, then against the item's sets, so a group must
 * exist in both places. Writes change a copy of the item and send it with
 * PermissibleProvider.updatePermissable.
 */
package com.evleren.panel.rest.core.providers.permission;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.admin.model.PermissibleConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupPermissionSetConfig;
import com.evleren.panel.rest.core.providers.userGroup.AbstractUserGroupProvider;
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

public class UserGroupPermissionSetProvider extends AbstractUserGroupProvider {
	private IPermissibleConfiguration permissibleConfiguration;
	public UserGroupPermissionSetProvider(CoreServerConfigurationModel coreServerConfigurationModel,IPermissibleConfiguration permissibleConfiguration){
		// coreServerConfigurationModel, used below, is the field kept by the base class. Null is
		// passed for the base constructor's second argument.
		super(coreServerConfigurationModel, null);
		this.permissibleConfiguration=permissibleConfiguration;
	}
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<UserGroupConfiguration> getUserGroups(){
		ArrayList<UserGroupConfiguration> groups=new ArrayList<UserGroupConfiguration>();
		// The group of each user-group permission set is collected in the iterator's order. An
		// item without such sets gives an empty list.
		for (final Iterator<UserGroupPermissionSetConfig> i=permissibleConfiguration.getUserGroupPermissionSets().iterator();i.hasNext();){
			groups.add(i.next().getUserGroup());
		}
		return groups;
	}
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserGroupConfiguration getUserGroup(@PathParam("id") String userGroupId){
		// There are two lookups in order: the id to a group in the server model, then that group
		// to a set on this item. Each miss gives its own 404 message.
		UserGroupConfiguration userGroupConfiguration=coreServerConfigurationModel.getUserGroups().get("id",userGroupId);
		if(userGroupConfiguration==null) throw new ResourceInternalServerException("A userGroup with the given id does not exist",Status.NOT_FOUND);
		UserGroupPermissionSetConfig userGroupPermissionSetConfig=permissibleConfiguration.getUserGroupPermissionSets().get("userGroup", userGroupConfiguration);
		if(userGroupPermissionSetConfig==null) throw new ResourceInternalServerException("A userGroup permission set with the given userGroup does not exist",Status.NOT_FOUND);
		// The group itself is returned, not its permission set.
		return userGroupConfiguration;
	}

	@Path("{id}/permissions")
	public PermissionProvider getPermissionProvider(@PathParam("id") String userGroupId){
		UserGroupConfiguration userGroupConfiguration=coreServerConfigurationModel.getUserGroups().get("id",userGroupId);
		if(userGroupConfiguration==null) throw new ResourceInternalServerException("A userGroup with the given id does not exist",Status.NOT_FOUND);
		UserGroupPermissionSetConfig userGroupPermissionSetConfig=permissibleConfiguration.getUserGroupPermissionSets().get("userGroup", userGroupConfiguration);
		if(userGroupPermissionSetConfig==null) throw new ResourceInternalServerException("A userGroup permission set with the given userGroup does not exist",Status.NOT_FOUND);
		// After the same two checks as getUserGroup, the set found on the original item is passed
		// on. PermissionProvider finds it again in a copy before any edit.
		return new PermissionProvider(coreServerConfigurationModel, permissibleConfiguration, userGroupPermissionSetConfig);
	}
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createNewUserGroup(@Context UriInfo uriInfo,UserGroupConfiguration userGroup){
		PermissibleConfiguration permissibleConfiguration_=(PermissibleConfiguration)((PermissibleConfiguration)permissibleConfiguration).copy();
		// Only the id of the posted body is read. The new set is built from the group stored under
		// that id, not from the posted object.
		UserGroupConfiguration userGroupConfiguration=coreServerConfigurationModel.getUserGroups().get("id",userGroup.getId());
		if(userGroupConfiguration==null) throw new ResourceInternalServerException("A userGroup with the given id does not exist",Status.NOT_FOUND);
		// Returns 409 when the copy already has a set indexed by this group, so this path never
		// adds a second set for the same group.
		if(((IPermissibleConfiguration)permissibleConfiguration_).getUserGroupPermissionSets().containsIndex("userGroup", userGroupConfiguration)) throw new ResourceInternalServerException("A userGroup permission set for the given userGroup already exists",Status.CONFLICT);
		((IPermissibleConfiguration)permissibleConfiguration_).addUserGroupPermissionSet(new UserGroupPermissionSetConfig(userGroupConfiguration));
		PermissibleProvider.updatePermissable(coreServerConfigurationModel, (IPermissibleConfiguration)permissibleConfiguration_);
		// The Location header is the request's absolute path plus the id: a POST to
		// .../7/userGroupPermissions with id ops gives .../7/userGroupPermissions/ops.
		return Response.created(uriInfo.getAbsolutePathBuilder().path(userGroup.getId()).build()).build();
	}

	@DELETE
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteUserGroup(@PathParam("id") String userGroupId){
		// The copy is made before the checks. If a check throws, the copy is discarded and no
		// request is sent.
		PermissibleConfiguration permissibleConfiguration_=(PermissibleConfiguration)((PermissibleConfiguration)permissibleConfiguration).copy();
		UserGroupConfiguration userGroupConfiguration=coreServerConfigurationModel.getUserGroups().get("id",userGroupId);
		if(userGroupConfiguration==null) throw new ResourceInternalServerException("A userGroup with the given id does not exist",Status.NOT_FOUND);
		// The set is taken from the copy, so the removal changes the object that is sent and
		// leaves the held item as it was.
		UserGroupPermissionSetConfig userGroupPermissionSetConfig=((IPermissibleConfiguration)permissibleConfiguration_).getUserGroupPermissionSets().get("userGroup", userGroupConfiguration);
		if(userGroupPermissionSetConfig==null) throw new ResourceInternalServerException("A userGroup permission set for the given userGroup does not exist",Status.NOT_FOUND);
		((IPermissibleConfiguration)permissibleConfiguration_).removeUserGroupPermissionSet(userGroupPermissionSetConfig);
		PermissibleProvider.updatePermissable(coreServerConfigurationModel, (IPermissibleConfiguration)permissibleConfiguration_);
	}
}
