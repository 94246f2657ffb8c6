/*
 * Holds a core server's state as an observable model. It keeps eight indexed collections: users,
 * logins, groups, status descriptors, status type descriptors, statuses, permissions and
 * permission descriptors. Each collection has a getter that returns the live collection, an add
 * method that inserts and then fires an ADD collection-change event, and a remove method that acts
 * only when an entry with the same "id" is indexed, firing REMOVE. Two scalar properties, the
 * permissions flag and the default workspace, fire bean property-change events through the
 * inherited support.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

import java.beans.PropertyChangeSupport;

/**
 * 
 * CoreServerModel.java
 * 
 * Core server data model.
 * 
 */
public class CoreServerModel extends Model
{
    /**
     * Each collection is created in the constructor and never reassigned, so the references the
     * getters return stay valid for the life of the model.
     */
    private final BaseIndexedCollection<User> users;
    private final BaseIndexedCollection<UserGroup> userGroups;
    private final BaseIndexedCollection<UserLogin> userLogins;
    private final BaseIndexedCollection<UserStatusDescriptor> userStatusDescriptors;
    private final BaseIndexedCollection<UserStatusTypeDescriptor> userStatusTypeDescriptors;
    /**
     * Starts false; only setPermissionsEnabled changes it, and that setter reports the change.
     */
    private boolean permissionsEnabled;
    private final BaseIndexedCollection<LivePermissionDefinition> permissions;
    private final BaseIndexedCollection<PermissionDescriptor> permissionDescriptors;
    private final BaseIndexedCollection<UserStatus> userStatuses;
    /**
     * Null until setDefaultWorkspace is called.
     */
    private WorkspaceConfiguration defaultWorkspace;
    private static final long serialVersionUID = 1L;
    
    /**
     * CoreServerModel ctor.
     */
    public CoreServerModel()
    {
        users = new BaseIndexedCollection<User>(User.class);
        userLogins = new BaseIndexedCollection<UserLogin>(UserLogin.class);
        userGroups = new BaseIndexedCollection<UserGroup>(UserGroup.class);
        userStatusDescriptors = new BaseIndexedCollection<UserStatusDescriptor>(UserStatusDescriptor.class);
        userStatusTypeDescriptors = new BaseIndexedCollection<UserStatusTypeDescriptor>(UserStatusTypeDescriptor.class);
        userStatuses = new BaseIndexedCollection<UserStatus>(UserStatus.class);
        permissions = new BaseIndexedCollection<LivePermissionDefinition>(LivePermissionDefinition.class);
        permissionDescriptors = new BaseIndexedCollection<PermissionDescriptor>(PermissionDescriptor.class);
    }
    
    /** @return Users collection. */
    public IndexedCollection<User> getUsers()
    {
        // Returns the field itself. Adding or removing through it does not call this model's
        // fireCollectionChange, so model listeners learn only of changes made through addUser and
        // removeUser.
        return users;
    }

    /** @return User logins collection. */
    public IndexedCollection<UserLogin> getUserLogins()
    {
        return userLogins;
    }

    /** @return User groups collection. */
    public IndexedCollection<UserGroup> getUserGroups()
    {
        return userGroups;
    }
  
    /** @param user User to add. */
    public void addUser(User user)
    {
        // The user is inserted before the event fires, so listeners that read getUsers() already
        // see it. Nothing here rejects adding the same user twice, and each call fires its own
        // ADD.
        users.add(user);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "user", user);
    }
    
    /** @param user User to remove. */
    public void removeUser(User user)
    {
        // The check uses the "id" index, so another instance with the same id passes it. The
        // removal runs inside the fire call, and the event carries what remove returns, not the
        // argument. If no entry has that id, nothing is removed and no event fires.
        if (users.containsIndex("id", user.getId()))
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "user", users.remove(user));
    }
    
    /** @param userLogin User login to add. */
    public void addUserLogin(UserLogin userLogin)
    {
        // Same insert-then-notify order as addUser; the event name is "userLogin".
        userLogins.add(userLogin);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userLogin", userLogin);
    }
    
    /** @param userLogin User login to remove. */
    public void removeUserLogin(UserLogin userLogin)
    {
        // Guarded by the "id" index like removeUser; an unknown login is ignored without any
        // event.
        if (userLogins.containsIndex("id", userLogin.getId()))
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userLogin", userLogins.remove(userLogin));
    }
    
    /** @param userGroup User group to add. */
    public void addUserGroup(UserGroup userGroup)
    {
        // The event name "userGroup" is what lets listeners tell which collection changed.
        userGroups.add(userGroup);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userGroup", userGroup);
    }
    
    /** @param userGroup User group to remove. */
    public void removeUserGroup(UserGroup userGroup)
    {
        // remove runs only after containsIndex succeeds.
        if (userGroups.containsIndex("id", userGroup.getId()))
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userGroup", userGroups.remove(userGroup));
    }

    /** @return User status descriptors collection. */
    public IndexedCollection<UserStatusDescriptor> getUserStatusDescriptors()
    {
        // Live collection; direct edits bypass this model's events, as with getUsers.
        return userStatusDescriptors;
    }
    
    /** @param userStatusDescriptor User status descriptor to add. */
    public void addUserStatusDescriptor(UserStatusDescriptor userStatusDescriptor)
    {
        // Fires "userStatusDescriptor" after the insertion.
        userStatusDescriptors.add(userStatusDescriptor);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userStatusDescriptor", userStatusDescriptor);
    }
    
    /** @param userStatusDescriptor User status descriptor to remove. */
    public void removeUserStatusDescriptor(UserStatusDescriptor userStatusDescriptor)
    {
        // If the id is absent, nothing changes and no event fires.
        if (userStatusDescriptors.containsIndex("id", userStatusDescriptor.getId()))
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userStatusDescriptor", userStatusDescriptors.remove(userStatusDescriptor));
    }
    
    /** @return User status type descriptors collection. */
    public IndexedCollection<UserStatusTypeDescriptor> getUserStatusTypeDescriptors()
    {
        return userStatusTypeDescriptors;
    }
    
    /** @param userStatusTypeDescriptor User status type descriptor to add. */
    public void addUserStatusTypeDescriptor(UserStatusTypeDescriptor userStatusTypeDescriptor)
    {
        // Fires "userStatusTypeDescriptor" after the insertion.
        userStatusTypeDescriptors.add(userStatusTypeDescriptor);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userStatusTypeDescriptor", userStatusTypeDescriptor);
    }

    /** @param userStatusTypeDescriptor User status type descriptor to remove. */
    public void removeUserStatusTypeDescriptor(UserStatusTypeDescriptor userStatusTypeDescriptor)
    {
        if (userStatusTypeDescriptors.containsIndex("id", userStatusTypeDescriptor.getId()))
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userStatusTypeDescriptor", userStatusTypeDescriptors.remove(userStatusTypeDescriptor));
    }
    
    /** @return Permissions collection. */
    public IndexedCollection<LivePermissionDefinition> getPermissions()
    {
        return permissions;
    }

    /** @param perm Permission to add. */
    public void addPermission(LivePermissionDefinition perm)
    {
        // The event name is the singular "permission".
        permissions.add(perm);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "permission", perm);
    }

    /** @param perm Permission to remove. */
    public void removePermission(LivePermissionDefinition perm)
    {
        // Same id guard as the other remove methods.
        if (permissions.containsIndex("id", perm.getId()))
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "permission", permissions.remove(perm));
    }
    
    /** @return Permission descriptors collection. */
    public IndexedCollection<PermissionDescriptor> getPermissionDescriptors()
    {
        return permissionDescriptors;
    }

    /** @param permissionDescriptor Permission descriptor to add. */
    public void addPermissionDescriptor(PermissionDescriptor permissionDescriptor)
    {
        // Fires "permissionDescriptor" after the insertion.
        permissionDescriptors.add(permissionDescriptor);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "permissionDescriptor", permissionDescriptor);
    }

    /** @param permissionDescriptor Permission descriptor to remove. */
    public void removePermissionDescriptor(PermissionDescriptor permissionDescriptor)
    {
        if (permissionDescriptors.containsIndex("id", permissionDescriptor.getId()))
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "permissionDescriptor", permissionDescriptors.remove(permissionDescriptor));
    }

    /** @return True if permission checks are enabled, false otherwise. */
    public boolean isPermissionsEnabled()
    {
        return permissionsEnabled;
    }

    /** @param permissionsEnabled Value indicating if permission checks should be enabled. */
    public void setPermissionsEnabled(boolean permissionsEnabled)
    {
        // The old value is captured before the assignment so the event can report both.
        // java.beans.PropertyChangeSupport skips the boolean event when old and new are equal, so
        // setting the same value twice notifies once.
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        boolean oldPermissionsEnabled = this.permissionsEnabled;
        this.permissionsEnabled = permissionsEnabled;
        propertyChangeSupport.firePropertyChange("permissionsEnabled", oldPermissionsEnabled, permissionsEnabled);
    }
    
    /** @return User statuses collection. */
    public IndexedCollection<UserStatus> getUserStatuses()
    {
        return userStatuses;
    }
    
    /** @param userStatus User status to add. */
    public void addUserStatus(UserStatus userStatus)
    {
        // Fires "userStatus" after the insertion.
        userStatuses.add(userStatus);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userStatus", userStatus);
    }
    
    /** @param userStatus User status to remove. */
    public void removeUserStatus(UserStatus userStatus)
    {
        // The collection is unchanged and no event fires when no status has this id.
        if (userStatuses.containsIndex("id", userStatus.getId()))
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userStatus", userStatuses.remove(userStatus));
    }
    
    /** @return Default workspace configuration. */
    public WorkspaceConfiguration getDefaultWorkspace()
    {
        return defaultWorkspace;
    }
    
    /** @param defaultWorkspace Default workspace configuration. */
    public void setDefaultWorkspace(WorkspaceConfiguration defaultWorkspace)
    {
        // Same capture-then-assign order. For object values, PropertyChangeSupport skips the event
        // only when both values are non-null and equal, so null to null still fires.
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        WorkspaceConfiguration oldDefaultWorkspace = this.defaultWorkspace;
        this.defaultWorkspace = defaultWorkspace;
        propertyChangeSupport.firePropertyChange("defaultWorkspace", oldDefaultWorkspace, defaultWorkspace);
    }
}
