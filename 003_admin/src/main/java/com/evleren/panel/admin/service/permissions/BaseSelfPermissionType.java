package com.evleren.panel.admin.service.permissions;

import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.UserConfiguration;

import java.util.HashSet;
import java.util.Set;

/**
 * Acts as a base class for PermissionType instances of type {@link Type#SELF}.
 */
public class BaseSelfPermissionType extends BasePermissionType {

    /**
     * One set shared by every SELF instance; a change made through any instance's getValidTargets
     * affects them all.
     */
    private static final Set<Class<? extends PermissionTarget>> targets =
            new HashSet<Class<? extends PermissionTarget>>();

    static {
        // SELF type must have UserConfiguration as a PermissionTarget
        targets.add(UserConfiguration.class);
    }

    /**
     * Creates a new SELF type PermissionType.
     * 
     * @param key the unique key for this PermissionType.
     * @param group the Group this PermissionType belongs to.
     * @param sortOrder the sort order.
     */
    public BaseSelfPermissionType(String key, Group group, int sortOrder) {
        // SELF types take no target set of their own; all of them get the shared one.
        super(key, group, sortOrder, targets, Type.SELF);
    }

}
