/*
 * Serves the permission strings of one user or user-group permission set on one permissible item.
 * GET lists them, POST adds one after checking it against the server's permission descriptors, and
 * DELETE removes one. Each write works on a copy of the item, finds the same set again in that
 * copy by its user or user group, changes it, and sends the copy through
 * PermissibleProvider.updatePermissable. The item and set held by this instance are only read
 * here.
 */
package com.evleren.panel.rest.core.providers.permission;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.admin.model.PermissibleConfiguration;
import com.evleren.panel.lib.admin.model.PermissionConfigDescriptor;
import com.evleren.panel.lib.admin.model.PermissionSetConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupPermissionSetConfig;
import com.evleren.panel.lib.admin.model.UserPermissionSetConfig;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

public class PermissionProvider {
	private CoreServerConfigurationModel coreServerConfigurationModel;
	private IPermissibleConfiguration permissibleConfiguration;
	/**
	 * The set from the original item. It is read for the GET list and otherwise only names the
	 * subject whose set is looked up in the copy.
	 */
	private PermissionSetConfiguration permissionSetConfiguration;
	public PermissionProvider(CoreServerConfigurationModel coreServerConfigurationModel,IPermissibleConfiguration permissibleConfiguration,PermissionSetConfiguration permissionSetConfiguration){
		this.coreServerConfigurationModel=coreServerConfigurationModel;
		this.permissionSetConfiguration=permissionSetConfiguration;
		this.permissibleConfiguration=permissibleConfiguration;
	}
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<String> getPermissions() {
		// A new list is built from the set's permissions, so the response is a snapshot of the set
		// at this moment.
		return new ArrayList<String>(permissionSetConfiguration.getPermissions());
	}
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public void createNewPermission(String permission){
		// The body arrives as a JSON string, so every double quote in it is dropped: a body of
		// "read" with its quotes becomes read.
		permission=permission.replace("\"", "");
		// Only descriptors whose subjectClass equals the runtime class of the held item count as
		// valid for it.
		Set<PermissionConfigDescriptor> permissionDescriptors=coreServerConfigurationModel.getPermissionDescriptors().getAll("subjectClass", permissibleConfiguration.getClass());
		boolean found=false;
		int index=0;
		// collects the valid identifiers, separated by "|", for the error message
		String validIdentifiers="";
		for(PermissionConfigDescriptor permissionDescriptor:permissionDescriptors){
			if(permissionDescriptor.getIdentifier().equals(permission)) found=true;
			// The separator is left off after the last entry: identifiers a, b and c give "a|b|c".
			// If no descriptor matches the class, found stays false and the error lists nothing.
			validIdentifiers+=permissionDescriptor.getIdentifier()+((index<permissionDescriptors.size()-1)?"|":"");
			index++;
		}
		if(!found) throw new ResourceInternalServerException("The given permission is not valid for this resource use: "+validIdentifiers,Status.BAD_REQUEST);
		PermissibleConfiguration permissibleConfigurationCopy=(PermissibleConfiguration)((PermissibleConfiguration)permissibleConfiguration).copy();
		PermissionSetConfiguration permissionSet=null;
		if(permissionSetConfiguration instanceof UserPermissionSetConfig) {
			// The set is found again in the copy by its user, because adding to the held set would
			// change the original item rather than the one that is sent.
			permissionSet=((IPermissibleConfiguration)permissibleConfigurationCopy).getUserPermissionSets().get("user",((UserPermissionSetConfig)permissionSetConfiguration).getUser());
		}
		else if (permissionSetConfiguration instanceof UserGroupPermissionSetConfig) {
			permissionSet=((IPermissibleConfiguration)permissibleConfigurationCopy).getUserGroupPermissionSets().get("userGroup",((UserGroupPermissionSetConfig)permissionSetConfiguration).getUserGroup());
		}
		// This case is also reached when the held set is neither a user nor a user-group set,
		// because then neither branch assigns it.
		if(permissionSet==null) throw new ResourceInternalServerException("Failed to locate the permission set with the given subject",Status.NOT_FOUND);
		// A duplicate permission is refused with 409 instead of being added a second time.
		if(permissionSet.getPermissions().contains(permission))throw new ResourceInternalServerException("Object already contains the specified permission",Status.CONFLICT);
		permissionSet.addPermission(permission);
		PermissibleProvider.updatePermissable(coreServerConfigurationModel, (IPermissibleConfiguration)permissibleConfigurationCopy);
	}
	@DELETE
	@Path("{permission}")
	public void deletePermission(@PathParam("permission") String permission){
		PermissibleConfiguration permissibleConfigurationCopy=(PermissibleConfiguration)((PermissibleConfiguration)permissibleConfiguration).copy();
		PermissionSetConfiguration permissionSet=null;
		if(permissionSetConfiguration instanceof UserPermissionSetConfig) {
			permissionSet=((IPermissibleConfiguration)permissibleConfigurationCopy).getUserPermissionSets().get("user",((UserPermissionSetConfig)permissionSetConfiguration).getUser());
		}
		else if (permissionSetConfiguration instanceof UserGroupPermissionSetConfig) {
			permissionSet=((IPermissibleConfiguration)permissibleConfigurationCopy).getUserGroupPermissionSets().get("userGroup",((UserGroupPermissionSetConfig)permissionSetConfiguration).getUserGroup());
		}
		if(permissionSet==null) throw new ResourceInternalServerException("Failed to locate the permission set with the given subject",Status.NOT_FOUND);
		if(!permissionSet.getPermissions().contains(permission))throw new ResourceInternalServerException("Object does not contains the specified permission",Status.NOT_FOUND);
		permissionSet.removePermission(permission);
		PermissibleProvider.updatePermissable(coreServerConfigurationModel, (IPermissibleConfiguration)permissibleConfigurationCopy);
	}
}
