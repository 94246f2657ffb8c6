package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A permissible object
 * 
 */
public class Permissible extends ModelObject implements IPermissible {

    /**
     * Starts false, so hasPermission grants every permission until the object is both restricted
     * and has permissions enabled.
     */
    private boolean restricted = false;

    private BaseIndexedCollection<UserPermissionSet> userPermissionSets;

    private BaseIndexedCollection<UserGroupPermissionSet> userGroupPermissionSets;

    /**
     * Also starts false. While false, restricted is ignored and hasPermission returns true for any
     * user.
     */
    private boolean permissionsEnabled = false;

    /**
     * This is transient, so it is null after deserialization and registered watchers are not
     * carried over. Always read it through getPermissionWatchers(), which recreates it lazily.
     */
    private transient Set<PermisssionWatcher> permissionWatchers;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public Permissible() {
        super();

        // Both collections are created in every constructor, so the getters and hasPermission
        // never see null collections.
        userPermissionSets = new BaseIndexedCollection<UserPermissionSet>(UserPermissionSet.class);
        userGroupPermissionSets = new BaseIndexedCollection<UserGroupPermissionSet>(UserGroupPermissionSet.class);
    }

    /**
     * Constructor
     * 
     * @param id
     *            permissible object ID
     */
    public Permissible(String id) {
        super(id);

        userPermissionSets = new BaseIndexedCollection<UserPermissionSet>(UserPermissionSet.class);
        userGroupPermissionSets = new BaseIndexedCollection<UserGroupPermissionSet>(UserGroupPermissionSet.class);
    }

    /**
     * Obtain indexed collection variant of specific permissions
     * 
     * @return permission collection
     */
    @Override
    public IndexedCollection<UserPermissionSet> getUserPermissionSets() {
        return userPermissionSets;
    }

    /**
     * Obtain whether permissions are enabled
     * 
     * Permissions can be meaningfully evaluated only between the point when
     * permissions are enabled until they are disabled
     * 
     * @return true if permissions are enabled
     */
    public boolean isPermissionsEnabled() {
        return permissionsEnabled;
    }

    /**
     * Set whether permissions are enabled. Permissions can be meaningfully
     * evaluated only between the point when they are enabled until they are
     * disabled
     * 
     * @param permissionsEnabled
     *            permission enabled status
     */
    public void setPermissionsEnabled(boolean permissionsEnabled) {

        // Fire change event
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        boolean oldPermissionsEnabled = this.permissionsEnabled;
        // The field is assigned before the event fires, so property listeners that call back see
        // the new value. PropertyChangeSupport suppresses the event when old and new are equal,
        // but the watchers are still refreshed.
        this.permissionsEnabled = permissionsEnabled;
        propertyChangeSupport.firePropertyChange("permissionsEnabled", oldPermissionsEnabled, permissionsEnabled);

        // Refresh permission watchers
        refreshPermissionWatchers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * isRestricted()
     */
    @Override
    public boolean isRestricted() {
        return restricted;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * setRestricted(boolean)
     */
    @Override
    public void setRestricted(boolean restricted) {

        // Fire change event
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        boolean oldRestricted = this.restricted;
        this.restricted = restricted;
        propertyChangeSupport.firePropertyChange("restricted", oldRestricted, restricted);

        // Refresh permission watchers
        refreshPermissionWatchers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * addUserPermissionSet
     * (com.evleren.panel.lib.core.model.UserPermissionSet)
     */
    @Override
    public void addUserPermissionSet(UserPermissionSet userPermissionSet) {

        // Indicate permissible object on the user permission set
        userPermissionSet.setPermissible(this);

        // Add the collection
        userPermissionSets.add(userPermissionSet);

        // Fire change event
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userPermissionSet",
                userPermissionSet);

        // Refresh permission watchers
        refreshPermissionWatchers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * removeUserPermissionSet
     * (com.evleren.panel.lib.core.model.UserPermissionSet)
     */
    @Override
    public void removeUserPermissionSet(UserPermissionSet userPermissionSet) {

        // Remove from the collection
        userPermissionSets.remove(userPermissionSet);

        // Indicate permissisble object on user permission set
        userPermissionSet.setPermissible(null);

        // Fire change event
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userPermissionSet",
                userPermissionSet);

        // Refresh permission watchers
        refreshPermissionWatchers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * getUserGroupPermissionSets()
     */
    @Override
    public IndexedCollection<UserGroupPermissionSet> getUserGroupPermissionSets() {
        return userGroupPermissionSets;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * addUserGroupPermissionSet
     * (com.evleren.panel.lib.core.model.UserGroupPermissionSet)
     */
    @Override
    public void addUserGroupPermissionSet(UserGroupPermissionSet userGroupPermissionSet) {

        // Indicate permissible object on the user group permission set
        userGroupPermissionSet.setPermissible(this);

        // Add the collection
        userGroupPermissionSets.add(userGroupPermissionSet);

        // Fire change event
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userGroupPermissionSet",
                userGroupPermissionSet);

        // Refresh permission watchers
        refreshPermissionWatchers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * removeUserGroupPermissionSet(com.evleren.panel.lib.core.model.
     * UserGroupPermissionSet)
     */
    @Override
    public void removeUserGroupPermissionSet(UserGroupPermissionSet userGroupPermissionSet) {

        // Remove from the collection
        userGroupPermissionSets.remove(userGroupPermissionSet);

        // Indicate permissible object on user group permission set
        userGroupPermissionSet.setPermissible(null);

        // Fire change event
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userGroupPermissionSet",
                userGroupPermissionSet);

        // Refresh permission watchers
        refreshPermissionWatchers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * hasPermission(com.evleren.panel.lib.core.model.User,
     * java.lang.String)
     */
    @Override
    public boolean hasPermission(User user, String permissionIdentifier) {

        // If permissions are enabled and the object is restricted...
        if (permissionsEnabled && restricted) {

            // Search for a user permission entry with the relevant permission
            UserPermissionSet userPermissionSet = userPermissionSets.get("user", user);
            // A user with no entry of their own, or whose entry lacks the permission, falls
            // through to the group search. A user entry never denies what a group grants.
            if (userPermissionSet != null) {
                if (userPermissionSet.getPermissions().contains(permissionIdentifier)) {
                    return true;
                }
            }

            // Search for a user group permission entry with the relevant
            // permission
            for (UserGroup userGroup : user.getUserGroups().values()) {
                UserGroupPermissionSet userGroupPermissionSet = userGroupPermissionSets.get("userGroup", userGroup);
                // Groups the user belongs to that have no permission set on this object are
                // skipped, not treated as a denial.
                if (userGroupPermissionSet == null) {
                    continue;
                }
                if (userGroupPermissionSet.getPermissions().contains(permissionIdentifier)) {
                    return true;
                }
            }

            // Explicit access denied
            return false;
        }

        // Access granted as permissions not enabled/not a protected object
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * addPermissionListener
     * (java.lang.String, com.evleren.panel.lib.core.model.User,
     * com.evleren.panel.lib.core.model.IPermissionChangeListener)
     */
    @Override
    public void addPermissionListener(String permission, User user, IPermissionChangeListener listener) {
        // The set identifies a watcher by listener, permission and user only. Registering the same
        // triple twice keeps the first watcher and its stored value.
        PermisssionWatcher permisssionWatcher = new PermisssionWatcher();
        permisssionWatcher.setPermission(permission);
        permisssionWatcher.setUser(user);
        permisssionWatcher.setListener(listener);

        // The current result is stored without notifying the listener. Later notifications report
        // only transitions away from this value.
        boolean hasPermission = hasPermission(user, permission);
        permisssionWatcher.setValue(hasPermission);

        getPermissionWatchers().add(permisssionWatcher);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.IPermissible#
     * removePermissionListener
     * (java.lang.String, com.evleren.panel.lib.core.model.User,
     * com.evleren.panel.lib.core.model.IPermissionChangeListener)
     */

    @Override
    public void removePermissionListener(String permission, User user, IPermissionChangeListener listener) {
        // This builds a probe with the same listener, permission and user. Its value is never set,
        // and that does not matter because equals ignores value.
        PermisssionWatcher permisssionWatcher = new PermisssionWatcher();
        permisssionWatcher.setPermission(permission);
        permisssionWatcher.setUser(user);
        permisssionWatcher.setListener(listener);

        getPermissionWatchers().remove(permisssionWatcher);
    }

    /**
     * Obtain a list of permission watchers
     * 
     * @return permission watchers
     */
    public Set<PermisssionWatcher> getPermissionWatchers() {
        if (permissionWatchers == null) {
            // CopyOnWriteArraySet iterates over a snapshot. A listener may add or remove watchers
            // during refreshPermissionWatchers without a ConcurrentModificationException, but
            // watchers added during a pass are not visited in that pass.
            permissionWatchers = new CopyOnWriteArraySet<PermisssionWatcher>();
        }
        return permissionWatchers;
    }

    /**
     * Update the permissions and notify
     */
    void refreshPermissionWatchers() {

        // Iterate permission watchers
        for (PermisssionWatcher watcher : getPermissionWatchers()) {

            // Retrieve latest state
            boolean newValue = hasPermission(watcher.getUser(), watcher.getPermission());
            // Listeners fire only on a true/false transition. For example, if the watcher holds
            // true and the recomputed value is true, nothing is sent.
            if (newValue != watcher.getValue()) {

                // Update watcher to latest state
                watcher.setValue(newValue);

                // Alert supplied listener to change
                watcher.getListener().permissionChanged(this, watcher.getPermission(), watcher.getUser(), newValue);
            }
        }
    }

    /**
     * Permission watcher - stores interest in the status of particular
     * permission for a given user
     * 
     */
    private static class PermisssionWatcher {

        /**
         * Permission that is being tested
         */
        private String permission;

        /**
         * User for whom the permission is being tested
         */
        private User user;

        /**
         * Listener for status changes
         */
        private IPermissionChangeListener listener;

        /**
         * Previous value
         */
        private boolean value;

        /**
         * Obtain permission that is being tested
         * 
         * @return the permission permission identifier
         */
        public String getPermission() {
            return permission;
        }

        /**
         * Set permission that is being tested
         * 
         * @param permission
         *            the permission permission identifier to set
         */
        public void setPermission(String permission) {
            this.permission = permission;
        }

        /**
         * Obtain user for whom the permission is being tester
         * 
         * @return user
         */
        public User getUser() {
            return user;
        }

        /**
         * Set user for whom the permission is being tester
         * 
         * @param user
         *            user to set
         */
        public void setUser(User user) {
            this.user = user;
        }

        /**
         * Obtain listener for status changes
         * 
         * @return listener
         */
        public IPermissionChangeListener getListener() {
            return listener;
        }

        /**
         * Set listener for status changes
         * 
         * @param listener
         *            the listener to set
         */
        public void setListener(IPermissionChangeListener listener) {
            this.listener = listener;
        }

        /**
         * Obtain previous value
         * 
         * @return the previous value
         */
        public boolean getValue() {
            return value;
        }

        /**
         * Set previous value
         * 
         * @param value
         *            the value to set
         */
        public void setValue(boolean value) {
            this.value = value;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // value is deliberately excluded from the hash, matching equals. It changes while the
            // watcher sits in the set, and including it would break lookup and removal.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((listener == null) ? 0 : listener.hashCode());
            result = prime * result + ((permission == null) ? 0 : permission.hashCode());
            result = prime * result + ((user == null) ? 0 : user.hashCode());
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            // Equality uses listener, permission and user, with nulls treated as equal to each
            // other. value is left out, so a removal probe matches a stored watcher.
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            PermisssionWatcher other = (PermisssionWatcher) obj;
            if (listener == null) {
                if (other.listener != null) {
                    return false;
                }
            } else if (!listener.equals(other.listener)) {
                return false;
            }
            if (permission == null) {
                if (other.permission != null) {
                    return false;
                }
            } else if (!permission.equals(other.permission)) {
                return false;
            }
            if (user == null) {
                if (other.user != null) {
                    return false;
                }
            } else if (!user.equals(other.user)) {
                return false;
            }
            return true;
        }

    }
}
