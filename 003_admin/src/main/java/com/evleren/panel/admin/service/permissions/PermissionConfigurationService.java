/*
 * Declares a registry of permission types looked up by key, a listener contract for type additions
 * and removals, and a per-class store of i18n keys and key prefixes for permission target classes.
 */
package com.evleren.panel.admin.service.permissions;

import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.PermissionType;

import java.util.Collection;

/**
 * Manages PermissionType and PermissionTarget registration.
 */
public interface PermissionConfigurationService {

    void addPermissionType(PermissionType permission);

    void removePermissionType(PermissionType permission);

    Collection<PermissionType> getAllPermissionTypes();

    PermissionType getPermissionType(String key);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void addPermissionTargetClass(Class<? extends PermissionTarget> targetClass, String i18nKey,
            String i18nKeyPrefix);

    void removePermissionTargetClass(Class<? extends PermissionTarget> targetClass);

    String getPermissionTargetI18nKey(Class<? extends PermissionTarget> targetClass);

    String getPermissionTargetI18nKeyPrefix(Class<? extends PermissionTarget> targetClass);

    /**
     * Callbacks a registered listener receives for each addPermissionType and removePermissionType
     * call made on the service.
     */
    public interface Listener {

        void permissionTypeAdded(PermissionType permission);

        void permissionTypeRemoved(PermissionType permission);

    }

}
