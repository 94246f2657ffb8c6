/*
 * Keeps permission types, target-class i18n data and listeners in concurrent collections, so
 * registration and lookup can run from several threads without outside locking. Adding or removing
 * a type updates the key map first and then notifies every listener, so a listener can already
 * look a newly added type up by key.
 */
package com.evleren.panel.admin.service.permissions.impl;

import com.evleren.panel.admin.service.permissions.PermissionConfigurationService;
import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.PermissionType;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PermissionConfigurationServiceImpl implements PermissionConfigurationService {

    /**
     * Keyed by getKey(), so a second type with the same key replaces the first.
     */
    private final ConcurrentMap<String, PermissionType> permissions =
            new ConcurrentHashMap<String, PermissionType>();

    private final ConcurrentMap<Class<? extends PermissionTarget>, String> permissionTargetI18nKeys =
            new ConcurrentHashMap<Class<? extends PermissionTarget>, String>();

    private final ConcurrentMap<Class<? extends PermissionTarget>, String> permissionTargetI18nKeyPrefixes =
            new ConcurrentHashMap<Class<? extends PermissionTarget>, String>();

    /**
     * Copy-on-write: each notification loop iterates a snapshot, so listeners added or removed
     * during a callback do not change the notification in progress.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addPermissionType(PermissionType permission) {
        // Replacing an existing key still reports permissionTypeAdded for the new type, and no
        // removal is reported for the replaced one.
        this.permissions.put(permission.getKey(), permission);
        for (Listener listener : this.listeners) {
            listener.permissionTypeAdded(permission);
        }
    }

    public void removePermissionType(PermissionType permission) {
        // Removal goes by key, so whatever type holds an equal key is dropped, and listeners are
        // notified even when nothing was registered under it.
        this.permissions.remove(permission.getKey());
        for (Listener listener : this.listeners) {
            listener.permissionTypeRemoved(permission);
        }
    }

    public Collection<PermissionType> getAllPermissionTypes() {
        // Returns the map's live view rather than a copy, so it reflects later additions and
        // removals.
        return this.permissions.values();
    }

    public PermissionType getPermissionType(String key) {
        return this.permissions.get(key);
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    public void addPermissionTargetClass(Class<? extends PermissionTarget> targetClass, String i18nKey,
            String i18nKeyPrefix) {
        this.permissionTargetI18nKeys.put(targetClass, i18nKey);
        // ConcurrentHashMap rejects null values, so a null prefix is skipped and any prefix stored
        // earlier for the class stays, while i18nKey itself must be non-null.
        if (i18nKeyPrefix != null) {
            this.permissionTargetI18nKeyPrefixes.put(targetClass, i18nKeyPrefix);
        }
    }

    public void removePermissionTargetClass(Class<? extends PermissionTarget> targetClass) {
        this.permissionTargetI18nKeys.remove(targetClass);
        this.permissionTargetI18nKeyPrefixes.remove(targetClass);
    }

    public String getPermissionTargetI18nKey(Class<? extends PermissionTarget> targetClass) {
        return this.permissionTargetI18nKeys.get(targetClass);
    }

    public String getPermissionTargetI18nKeyPrefix(Class<? extends PermissionTarget> targetClass) {
        return this.permissionTargetI18nKeyPrefixes.get(targetClass);
    }

}
