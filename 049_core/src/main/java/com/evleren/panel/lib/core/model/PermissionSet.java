package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Associates a set of permissions with a user or user group for a given
 * permissible object.
 * 
 */
public abstract class PermissionSet extends ModelObject {

    private static final long serialVersionUID = 1L;

    /**
     * Permissible object with which the permissions are registered
     */
    private Permissible permissible;

    /**
     * Identifiers of the permissions granted
     */
    private Set<String> permissions = new CopyOnWriteArraySet<String>();

    /**
     * Set permissible object with which these permssions are registered
     * 
     * @param permissible
     *            permissible object
     */
    public void setPermissible(Permissible permissible) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        Permissible oldPermissible = this.permissible;
        // Changing the owner does not refresh watchers. The old and new owners only learn of it
        // through their own add and remove calls.
        this.permissible = permissible;
        propertyChangeSupport.firePropertyChange("permissible", oldPermissible, permissible);
    }

    /**
     * Obtain permissible object with which these permssions are registered
     * 
     * @return permissible object
     */
    public Permissible getPermissible() {
        return permissible;
    }

    /**
     * Obtain set of permissions
     * 
     * @return permission set
     */
    public Set<String> getPermissions() {
        // This returns the live set. Adding to it directly skips the collection event and the
        // watcher refresh that addPermission performs.
        return permissions;
    }

    /**
     * Add a permission to the set
     * 
     * @param permission
     *            permission identifier
     */
    public void addPermission(String permission) {
        // The ADD event and refresh run even when the identifier was already present. The set
        // itself stays unchanged.
        permissions.add(permission);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "permission", permission);
        // The refresh goes through the owning permissible, so its watchers re-evaluate
        // hasPermission with the new grant.
        refreshPermissionWatchers();
    }

    /**
     * Remove a permission from the set
     * 
     * @param permission
     *            permission identifier
     */
    public void removePermission(String permission) {
        permissions.remove(permission);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "permission", permission);
        refreshPermissionWatchers();
    }

    /**
     * Obtain the subject of the permission
     * 
     * @return subject
     */
    public abstract IPermisisonSubject getSubject();

    /**
     * Event to indicate associated permissions have been modified
     */
    protected void refreshPermissionWatchers() {
        // A set with no owner, for example one detached by removeUserPermissionSet, has no
        // watchers to notify.
        if (permissible != null) {
            permissible.refreshPermissionWatchers();
        }
    }
}
