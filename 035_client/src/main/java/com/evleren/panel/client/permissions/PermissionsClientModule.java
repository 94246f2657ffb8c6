package com.evleren.panel.client.permissions;

import com.evleren.panel.client.module.ModelClientModule;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;

/**
 * The permissions client module provides access to the permissions service. It 
 * also allows users to register for notifications of changes to users
 * permissions.
 * 
 */
public interface PermissionsClientModule extends ModelClientModule, PermissionService {

    /**
     * Constant used to identify the factory that creates these client-modules
     */
    public static final String FACTORY_NAME = "com.evleren.panel.client.module.model.permissions";
    
    /**
     * Convenience method returning result of {@link #can(com.evleren.panel.lib.core.model.User, java.lang.String)} for 
     * the current user.
     * 
     * @param permissionKey The permission key to check against
     * @return {@code true} if allowed, {@code false} otherwise
     */
    boolean can(String permissionKey);
    
    /**
     * Convenience method returning result of {@link #can(com.evleren.panel.lib.core.model.User, java.lang.String, com.evleren.panel.lib.core.model.LivePermissionTarget)} for 
     * the current user.
     * 
     * @param permissionKey The permission key to check against
     * @param target The target of the permission to check against
     * @return {@code true} if allowed, {@code false} otherwise
     */
    boolean can(String permissionKey, LivePermissionTarget target);
    
    /**
     * Returns whether the given user holds the permission identified by the
     * passed key.
     * 
     * @param user The user to check the permission for
     * @param permissionKey The permission key to check against
     * @return {@code true} if allowed, {@code false} otherwise
     */
    boolean can(User user, String permissionKey);
    
    /**
     * Returns whether the given user holds the permission identified by the
     * passed key on the given target.
     * 
     * @param user The user to check the permission for
     * @param permissionKey The permission key to check against
     * @param target The target of the permission to check against
     * @return {@code true} if allowed, {@code false} otherwise
     */
    boolean can(User user, String permissionKey, LivePermissionTarget target);
    
    /**
     * Convenience method that is equivalent to {@link #addPermissionListener(com.evleren.panel.lib.core.model.User, java.lang.String, com.evleren.panel.lib.core.service.permissions.PermissionService.PermissionListener, com.evleren.panel.lib.core.model.LivePermissionTarget)}
     * where the target is specified by the user for which the permissions are 
     * listened to.
     * 
     * @param user The user to register the listener for, from a server-side perspective
     * @param permissionKey The permission key to listen to changes against
     * @param listener The listener to alert when the permission changes
     */
    void addPermissionListener(User user, String permissionKey, PermissionListener listener);
    
    /**
     * Advises the client module that the passed listener should be notified
     * when access to the permission identified by the passed permission key 
     * changes for the given user on the given target. That is, if the result of
     * {@link #can(com.evleren.panel.lib.core.model.User, java.lang.String, com.evleren.panel.lib.core.model.LivePermissionTarget)} changes.
     * 
     * @param user The user to register the listener for, from a server-side perspective
     * @param permissionKey The permission key to listen to changes against
     * @param listener The listener to alert when the permission changes
     * @param target The target to which the permission applies
     */
    void addPermissionListener(User user, String permissionKey, PermissionListener listener, LivePermissionTarget target);
    
    /**
     * Convenience method that is equivalent to {@link #removePermissionListener(com.evleren.panel.lib.core.model.User, java.lang.String, com.evleren.panel.lib.core.service.permissions.PermissionService.PermissionListener, com.evleren.panel.lib.core.model.LivePermissionTarget)}
     * where the target is specified by the user for which the permissions are
     * listened to.
     * 
     * @param user The user to register the listener for, from a server-side perspective
     * @param permissionKey The permission key to listen to changes against
     * @param listener The listener to alert when the permission changes
     */
    void removePermissionListener(User user, String permissionKey, PermissionListener listener);
    
    /**
     * Removes a listener registered via the {@link #addPermissionListener(com.evleren.panel.lib.core.model.User, java.lang.String, com.evleren.panel.lib.core.service.permissions.PermissionService.PermissionListener, com.evleren.panel.lib.core.model.LivePermissionTarget)} method. See the 
     * method details for additional information.
     * 
     * @param user The user to register the listener for, from a server-side perspective
     * @param permissionKey The permission key to listen to changes against
     * @param listener The listener to alert when the permission changes
     * @param target The target to which the permission applies
     */
    void removePermissionListener(User user, String permissionKey, PermissionListener listener, LivePermissionTarget target);
}
