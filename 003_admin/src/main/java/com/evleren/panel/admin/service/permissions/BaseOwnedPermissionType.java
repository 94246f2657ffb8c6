package com.evleren.panel.admin.service.permissions;

import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.UserConfiguration;

import java.util.Set;

/**
 * Acts as a base class for PermissionType instances of type {@link Type#OWNED}.
 */
public class BaseOwnedPermissionType extends BasePermissionType {

    /**
     * Creates a new OWNED type PermissionType.
     * 
     * @param key the unique key for this PermissionType.
     * @param group the Group this PermissionType belongs to.
     * @param sortOrder the sort order.
     * @param validTargets the set of valid PermissionTarget classes for this
     *           PermissionType.
     */
    public BaseOwnedPermissionType(String key, Group group, int sortOrder,
            Set<Class<? extends PermissionTarget>> validTargets) {
        // The set is stored by reference, so this addition shows up in getValidTargets; the
        // caller's set must be modifiable and gains UserConfiguration itself.
        super(key, group, sortOrder, validTargets, Type.OWNED);
        // Owned types must have UserConfiguration as a PermissionTarget
        validTargets.add(UserConfiguration.class);
    }

}
