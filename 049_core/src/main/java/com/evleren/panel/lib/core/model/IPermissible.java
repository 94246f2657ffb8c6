package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

/**
 * Some object that can be permissioned
 * 
 */
public interface IPermissible {

    /**
     * Obtain permissible object identifier
     * 
     * @return permissible object identifier
     */
    String getId();

    /**
     * Obtain indexed collection variant of specific permissions
     * 
     * @return permission collection
     */
    IndexedCollection<UserPermissionSet> getUserPermissionSets();

    /**
     * Obtain whether this resource is only available with particular users
     * having explicitly been provided with specific permissions
     * 
     * @return permission restriction indicator
     */
    boolean isRestricted();

    /**
     * Set whether this resource is only available with particular users having
     * explicitly been provided with specific permissions
     * 
     * @param restricted
     *            permission restriction indicator
     */
    void setRestricted(boolean restricted);

    /**
     * Add a permission to the resource
     * 
     * @param userPermissionSet
     *            user permission set to add
     */
    void addUserPermissionSet(UserPermissionSet userPermissionSet);

    /**
     * Remove the given permission set from the permissible object
     * 
     * @param userPermissionSet
     *            user permission set to remove
     */
    void removeUserPermissionSet(UserPermissionSet userPermissionSet);

    /**
     * Obtain user group permission sets for quick access
     * 
     * @return user group permission set collection
     */
    IndexedCollection<UserGroupPermissionSet> getUserGroupPermissionSets();

    /**
     * Adds the given user permission set to the resource permissions
     * 
     * @param userGroupPermissionSet
     *            user-group permission set
     */
    void addUserGroupPermissionSet(UserGroupPermissionSet userGroupPermissionSet);

    /**
     * Removes the given user group permission set from the resource
     * 
     * @param userGroupPermissionSet
     *            user-group permission set
     */
    void removeUserGroupPermissionSet(UserGroupPermissionSet userGroupPermissionSet);

    /**
     * Determine whether the given user has the indicated permission
     * 
     * @param user
     *            user for whom the permission is to be tested
     * @param permissionIdentifier
     *            permission identifier
     * @return true if permission is granted
     */
    boolean hasPermission(User user, String permissionIdentifier);

    /**
     * Add a permission change listener that will provide information on changes
     * affecting the permission settings
     * 
     * @param permission
     *            permission identifier
     * @param user
     *            user for which the permission is to be checked
     * @param listener
     *            permission change listener
     */
    void addPermissionListener(String permission, User user, IPermissionChangeListener listener);

    /**
     * Remove a permission change listener
     * 
     * @param permission
     *            permission identifier
     * @param user
     *            user for which the permission is to be checked
     * @param listener
     *            permission change listener
     */
    void removePermissionListener(String permission, User user, IPermissionChangeListener listener);
}
