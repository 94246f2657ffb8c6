package com.evleren.panel.rest.core.providers.permissions;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.request.permission.PermissionEnableRequest;
import com.evleren.panel.lib.admin.request.permission.PermissionSaveRequest;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.core.BaseCoreServerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class PermissionsProvider extends BaseCoreServerProvider {
	
	
	/**
	 * Creates a permissions provider for the given core server.
	 * 
	 * @param coreServerConfigurationModel
	 *            The core server configuration model.
	 * @param requestClient
	 *            The request client used for sending requests.
	 */
	public PermissionsProvider(
			CoreServerConfigurationModel coreServerConfigurationModel,
			RequestClient requestClient) {
		super(coreServerConfigurationModel, requestClient);
	}


	/**
	 * Request that the given permissions enabled setting be created on the core server.
	 * 
	 * @param coreServerConfigurationModel
	 *            MTL model representing the core server config.
	 * @throws TimeoutException
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	@PUT
	@Consumes("application/json")
	public void setPermissionsEnabled(CoreServerConfigurationModel coreServerConfigurationModel) throws InterruptedException, ExecutionException, TimeoutException {
		sendAndProcessRequest(
				"com.evleren.panel.server.core.config.permission.request",
				new PermissionEnableRequest(coreServerConfigurationModel.isPermissionsEnabled())
		);
	}

	
	/**
	 * Obtains the permissions for the given user group.
	 * 
	 * @param userGroupId
	 *            ID of the user group to retrive the settings for.
	 * @return List of permissions, including all inherited and default settings.
	 */
	@GET
	@Path("userGroup/{userGroupId}")
	@Produces("application/json")
	public List<PermissionConfig> getUserGroupPermissions(@PathParam("userGroupId") String userGroupId) {
		// Obtain the list of permissions from the user group
		return new ArrayList<PermissionConfig>(getUserGroupConfiguration(userGroupId).getPermissions().values());
	}
	
	
	/**
	 * Obtains a the permission for the given user group with the given key.
	 * 
	 * @param userGroupId
	 *            ID of the user group to obtain the permission for.
	 * @param key
	 *            Key of the permission to retrieve.
	 * @return Permission configuration.
	 */
	@GET
	@Path("userGroup/{userGroupId}/{key}")
	@Produces("application/json")
	public PermissionConfig getUserGroupPermission(@PathParam("userGroupId") String userGroupId, @PathParam("key") String key) {
		return getUserGroupPermission(getUserGroupConfiguration(userGroupId), key);
	}
	
	
	/**
	 * Creates the given permission on the specified user group.
	 *  
	 * @param userGroupId
	 *            ID of the user group to create the permission on.
	 * @param key
	 *            Key of the permission to create.
	 * @param permission
	 *            Permission configuration.
	 * @throws TimeoutException
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	@PUT
	@Path("userGroup/{userGroupId}/{key}")
	@Consumes("application/json")
	public void setUserGroupPermission(@PathParam("userGroupId") String userGroupId, @PathParam("key") String key, PermissionConfig permission) throws InterruptedException, ExecutionException, TimeoutException {
		// Copy the user group configuration
		UserGroupConfiguration userGroup = (UserGroupConfiguration) getUserGroupConfiguration(userGroupId).copy();
		
		// Validate the permission
		validatePermission(permission);
		
		// The key in the path must match the key of the permission
		if (!key.equals(permission.getKey()))
			throw new WebApplicationException("The permission key does not match the key in the path.", Response.Status.PRECONDITION_FAILED);
		
		// Remove any existing permission with the provided key
		if (userGroup.getPermissions().containsIndex("key", permission.getKey()))
			userGroup.removePermission(userGroup.getPermissions().get("key", permission.getKey()));

		// Add the new permission
		userGroup.addPermission(permission);
		
		// Update the user group on the core server
		sendAndProcessRequest(
				"com.evleren.panel.server.core.config.permission.request",
				new PermissionSaveRequest(userGroup.getId(), userGroup.getPermissions().values())
		);
	}
	
	
	/**
	 * Removes the permission with the given key for the given user group.
	 * 
	 * @param userGroupId
	 *            ID of the user group to remove the permission from.
	 * @param key
	 *            Key of the permission to remove.
	 */
	@DELETE
	@Path("userGroup/{userGroupId}/{key}")
	@Consumes("application/json")
	public void removeUserGroupPermission(@PathParam("userGroupId") String userGroupId, @PathParam("key") String key) {
		// Copy the user group configuration
		UserGroupConfiguration userGroup = (UserGroupConfiguration) getUserGroupConfiguration(userGroupId).copy();
		
		// Ensure that the permission already exists
		getUserGroupPermission(userGroup, key);

		// Remove any existing permission with the provided key
		userGroup.removePermission(userGroup.getPermissions().get("key", key));

		// Add a default permission as the new one
		userGroup.addPermission(new PermissionConfig(key));
		
		// Update the user group on the core server
		sendAndProcessRequest(
				"com.evleren.panel.server.core.config.permission.request",
				new PermissionSaveRequest(userGroup.getId(), userGroup.getPermissions().values())
		);
	}
	
	
	/**
	 * Obtains the permissions for the given user.
	 * 
	 * @param userId
	 *            ID of the user to retrieve the settings for.
	 * @return List of permissions, including all inherited and default settings.
	 */
	@GET
	@Path("user/{userId}")
	@Produces("application/json")
	public List<PermissionConfig> getUserPermissions(@PathParam("userId") String userId) {
		// Obtain the list of permissions from the user
		return new ArrayList<PermissionConfig>(getUserConfiguration(userId).getPermissions().values());
	}
	
	
	/**
	 * Obtains a the permission for the given user with the given key.
	 * 
	 * @param userId
	 *            ID of the user to obtain the permission for.
	 * @param key
	 *            Key of the permission to retrieve.
	 * @return Permission configuration.
	 */
	@GET
	@Path("user/{userId}/{key}")
	@Produces("application/json")
	public PermissionConfig getUserPermission(@PathParam("userId") String userId, @PathParam("key") String key) {
		return getUserPermission(getUserConfiguration(userId), key);
	}
	
	
	/**
	 * Creates the given permission on the specified user.
	 *  
	 * @param userId
	 *            ID of the user to create the permission on.
	 * @param key
	 *            Key of the permission to create.
	 * @param permission
	 *            Permission configuration.
	 */
	@PUT
	@Path("user/{userId}/{key}")
	@Consumes("application/json")
	public void addUserPermission(@PathParam("userId") String userId, @PathParam("key") String key, PermissionConfig permission) {
		// Create a copy of the user configuration
		UserConfiguration user = (UserConfiguration) getUserConfiguration(userId).copy();
		
		// Validate the permission
		validatePermission(permission);
		
		// The key in the path must match the key of the permission
		if (!key.equals(permission.getKey()))
			throw new WebApplicationException("The permission key does not match the key in the path.", Response.Status.PRECONDITION_FAILED);
		
		// Remove any existing permission with the provided key
		if (user.getPermissions().containsIndex("key", permission.getKey()))
			user.removePermission(user.getPermissions().get("key", permission.getKey()));

		// Add the new permission
		user.addPermission(permission);
		
		// Update the user on the core server
		sendAndProcessRequest(
				"com.evleren.panel.server.core.config.permission.request",
				new PermissionSaveRequest(user.getId(), user.getPermissions().values())
		);
	}
	
	
	/**
	 * Removes the permission with the given key for the given user.
	 * 
	 * @param userId
	 *            ID of the user to remove the permission from.
	 * @param key
	 *            Key of the permission to remove.
	 */
	@DELETE
	@Path("user/{userId}/{key}")
	@Consumes("application/json")
	public void removeUserPermission(@PathParam("userId") String userId, @PathParam("key") String key) {
		// Copy the user configuration
		UserConfiguration user = (UserConfiguration) getUserConfiguration(userId).copy();
		
		// Ensure that the permission already exists
		getUserPermission(user, key);

		// Remove any existing permission with the provided key
		user.removePermission(user.getPermissions().get("key", key));

		// Add a default permission as the new one
		user.addPermission(new PermissionConfig(key));
		
		// Update the user on the core server
		sendAndProcessRequest(
				"com.evleren.panel.server.core.config.permission.request",
				new PermissionSaveRequest(user.getId(), user.getPermissions().values())
		);
	}
	
	
	/**
	 * Obtains the user configuration for the user with the given id. If such a user is not found, an
	 * exception will be thrown.
	 * 
	 * @param id
	 *            ID of the user configuration to obtain.
	 * @return The user configuration.
	 */
	private UserConfiguration getUserConfiguration(String id) {
		// Find the user configuration
		UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", id);
		
		// Check if the user exists
		if (user == null)
			throw new WebApplicationException("No user exists with that id.", Response.Status.NOT_FOUND);
		
		// Return the user
		return user;
	}


	/**
	 * Gets the user permission with the given key or throws an exception. 
	 * 
	 * @param user
	 *            The user configuration to obtain the permission from.
	 * @param key
	 *            Key of the permission to retrive.
	 * @return The permission configuration.
	 */
	private PermissionConfig getUserPermission(UserConfiguration user, String key) {
		// Find the permission
		PermissionConfig permission = user.getPermissions().get("key", key);
		
		// Check if the permission exists
		if (permission == null)
			throw new WebApplicationException("No permission with that key is defined for that user.", Response.Status.NOT_FOUND);
		
		// Return the permission
		return permission;
	}
	
	
	/**
	 * Obtains the user group configuration for the user group with the given id. If such a user group
	 * is not found, an exception will be thrown.
	 * 
	 * @param id
	 *            ID of the user group configuration to obtain.
	 * @return The user group configuration.
	 */
	private UserGroupConfiguration getUserGroupConfiguration(String id) {
		// Find the user group configuration
		UserGroupConfiguration userGroup = coreServerConfigurationModel.getUserGroups().get("id", id);
		
		// Check if the user group exists
		if (userGroup == null)
			throw new WebApplicationException("No user group exists with that id.", Response.Status.NOT_FOUND);
		
		// Return the user group
		return userGroup;
	}


	/**
	 * Gets the user group permission with the given key or throws an exception. 
	 * 
	 * @param key
	 *            Key of the permission to retrive.
	 * @param userGroup
	 *            The user group configuration to obtain the permission from.
	 * @return The permission configuration.
	 */
	private PermissionConfig getUserGroupPermission(UserGroupConfiguration userGroup, String key) {
		// Find the permission
		PermissionConfig permission = userGroup.getPermissions().get("key", key);
		
		// Check if the permission exists
		if (permission == null)
			throw new WebApplicationException("No permission with that key is defined for that user group.", Response.Status.NOT_FOUND);
		
		// Return the permission
		return permission;
	}
	
	
	private void validatePermission(PermissionConfig permission) {
		// Check if the key is not defined
		if (permission.getKey() == null || permission.getKey().isEmpty())
			throw new WebApplicationException("You must specify a key for a permission.", Response.Status.PRECONDITION_FAILED);
		// Inherited permissions may not be set explicitly
		else if (permission.isInherited())
			throw new WebApplicationException("You cannot specify an inherited permission. Remove the permission instead.", Response.Status.PRECONDITION_FAILED);
	}
	
	
}
