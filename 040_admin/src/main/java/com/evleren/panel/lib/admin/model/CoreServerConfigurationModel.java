/*
 * Holds one core server's configuration: users, user groups, status descriptors, status type
 * descriptors, statuses and permission descriptors, each in an indexed collection, plus a server
 * id and a permissions switch. Each add and remove method changes its collection first and then
 * fires a collection change event named after the singular item, so listeners see the updated
 * model. The permissions switch fires a property change instead. The server id is fixed at
 * construction and has no setter.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent.Type;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * All six collections are final and created by every constructor, so they are never null. Only
 * serverId and permissionsEnabled are serialized to JSON.
 */
public class CoreServerConfigurationModel extends Model {

    private static final long serialVersionUID = 7119322094196053030L;

    /**
     * Null when the no-argument constructor is used; only the one-argument constructor sets it,
     * and there is no setter.
     */
    private String serverId;
    
    /**
     * user configurations
     */
    @JsonIgnore
    private final BaseIndexedCollection<UserConfiguration> users;
    
    /**
     * user group configurations
     */
    @JsonIgnore
    private final BaseIndexedCollection<UserGroupConfiguration> userGroups;
    
    /**
     * user status descriptor configurations
     */
    @JsonIgnore
    private final BaseIndexedCollection<UserStatusConfigDescriptor> userStatusDescriptors;
    
    /**
     * user status type descriptor configurations
     */
    @JsonIgnore
    private final BaseIndexedCollection<UserStatusTypeConfigDescriptor> userStatusTypeConfigDescriptors;
    
    /**
     * configured user statuses
     */
    @JsonIgnore
    private final BaseIndexedCollection<UserStatusConfig> userStatuses;

    /**
     * descriptors of the permissions that can be configured
     */
    @JsonIgnore
    private final BaseIndexedCollection<PermissionConfigDescriptor> permissionDescriptors;

    /**
     * Starts false under both constructors and changes only through setPermissionsEnabled.
     */
    private boolean permissionsEnabled; // is permissions management enabled?
    
    /**
     * Creates all six empty collections. The one-argument constructor chains here through this(),
     * so both construction paths get them.
     */
    public CoreServerConfigurationModel() {
    	this.users = new BaseIndexedCollection<UserConfiguration>(UserConfiguration.class);
    	this.userGroups = new BaseIndexedCollection<UserGroupConfiguration>(UserGroupConfiguration.class);
    	this.userStatusDescriptors = new BaseIndexedCollection<UserStatusConfigDescriptor>(UserStatusConfigDescriptor.class);
    	this.userStatuses = new BaseIndexedCollection<UserStatusConfig>(UserStatusConfig.class);
    	this.userStatusTypeConfigDescriptors = new BaseIndexedCollection<UserStatusTypeConfigDescriptor>(UserStatusTypeConfigDescriptor.class);
    	this.permissionDescriptors = new BaseIndexedCollection<PermissionConfigDescriptor>(PermissionConfigDescriptor.class);
    }
    
    /**
     * Calls this() first, so the collections exist before serverId is stored.
     */
    public CoreServerConfigurationModel(final String serverId) {
        this();
        this.serverId = serverId;
    }

    public String getServerId() {
    	return serverId;
    }
    
    /**
     * Returns the field itself, not a copy, so callers see later adds and removes.
     */
    public IndexedCollection<UserConfiguration> getUsers() {
    	return users;
    }
    
    /**
     * Adds, then fires ADD under the name user. There is no duplicate check, and listeners already
     * find the user in the collection.
     */
    public void addUser(final UserConfiguration user) {
        this.users.add(user);
        getCollectionChangeSupport().fireCollectionChange(Type.ADD, "user",
                user);
    }
    
    /**
     * Removes only when the id index holds user.getId(); otherwise it returns with no event. The
     * event carries remove's return value. A null argument throws NullPointerException at getId().
     */
    public void removeUser(final UserConfiguration user) {
    	if (this.users.containsIndex("id", user.getId())) {
            final UserConfiguration removedUser = this.users.remove(user);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "user",
            		removedUser);    		
    	}
    }

    public IndexedCollection<UserGroupConfiguration> getUserGroups() {
    	return userGroups;
    }   
    
    /**
     * Fires ADD under userGroup after the group is stored.
     */
    public void addUserGroup(final UserGroupConfiguration userGroup) {
        this.userGroups.add(userGroup);
        getCollectionChangeSupport().fireCollectionChange(Type.ADD, "userGroup",
                userGroup);
    }
    
    /**
     * Guarded by the id index like removeUser, so an unknown id changes nothing.
     */
    public void removeUserGroup(final UserGroupConfiguration userGroup) {
    	if (this.userGroups.containsIndex("id", userGroup.getId())) {
            final UserGroupConfiguration removedUserGroup = this.userGroups.remove(userGroup);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userGroup",
            		removedUserGroup);    		
    	}
    }
    
    public IndexedCollection<UserStatusConfigDescriptor> getUserStatusDescriptors() {
    	return userStatusDescriptors;
    }
    
    /**
     * The event name userStatusDescriptor differs from userStatusTypeConfigDescriptor, which lets
     * listeners separate the two descriptor collections.
     */
    public void addUserStatusDescriptor(final UserStatusConfigDescriptor userStatusDescriptor) {
        this.userStatusDescriptors.add(userStatusDescriptor);
        getCollectionChangeSupport().fireCollectionChange(Type.ADD, "userStatusDescriptor",
        		userStatusDescriptor);
    }
    
    /**
     * Removes a descriptor only when its id is indexed, and fires REMOVE only in that case.
     */
    public void removeUserStatusDescriptor(final UserStatusConfigDescriptor userStatusDescriptor) {
    	if (this.userStatusDescriptors.containsIndex("id", userStatusDescriptor.getId())) {
            final UserStatusConfigDescriptor removedUserStatusDescriptor = this.userStatusDescriptors.remove(userStatusDescriptor);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userStatusDescriptor",
            		removedUserStatusDescriptor);    		
    	}
    }
    
    public IndexedCollection<UserStatusTypeConfigDescriptor> getUserStatusTypeConfigDescriptors() {
    	return userStatusTypeConfigDescriptors;
    }

    /**
     * Adds to the status type collection, then fires ADD under userStatusTypeConfigDescriptor.
     */
    public void addUserStatusTypeConfigDescriptor(final UserStatusTypeConfigDescriptor userStatusTypeConfigDescriptor) {
        this.userStatusTypeConfigDescriptors.add(userStatusTypeConfigDescriptor);
        getCollectionChangeSupport().fireCollectionChange(Type.ADD, "userStatusTypeConfigDescriptor",
        		userStatusTypeConfigDescriptor);
    }
    
    /**
     * Same id guard as the other remove methods; a missing id means no removal and no event.
     */
    public void removeUserStatusTypeConfigDescriptor(final UserStatusTypeConfigDescriptor userStatusTypeConfigDescriptor) {
    	if (this.userStatusTypeConfigDescriptors.containsIndex("id", userStatusTypeConfigDescriptor.getId())) {
            final UserStatusTypeConfigDescriptor removedUserStatusTypeConfigDescriptor = this.userStatusTypeConfigDescriptors.remove(userStatusTypeConfigDescriptor);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userStatusTypeConfigDescriptor",
            		removedUserStatusTypeConfigDescriptor);    		
    	}
    }

    public IndexedCollection<UserStatusConfig> getUserStatuses() {
    	return userStatuses;
    }
    
    /**
     * Fires ADD under userStatus once the status is in the collection.
     */
    public void addUserStatus(final UserStatusConfig userStatus) {
        this.userStatuses.add(userStatus);
        getCollectionChangeSupport().fireCollectionChange(Type.ADD, "userStatus",
        		userStatus);
    }
    
    /**
     * Removes a status only when its id is indexed and passes the removed value to listeners.
     */
    public void removeUserStatus(final UserStatusConfig userStatus) {
    	if (this.userStatuses.containsIndex("id", userStatus.getId())) {
            final UserStatusConfig removedUserStatus = this.userStatuses.remove(userStatus);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userStatus",
            		removedUserStatus);    		
    	}
    }
    
    public IndexedCollection<PermissionConfigDescriptor> getPermissionDescriptors() {
    	return permissionDescriptors;
    }

    /**
     * Adds first and then fires ADD under permissionDescriptor.
     */
    public void addPermissionDescriptor(final PermissionConfigDescriptor permissionDescriptor) {
        this.permissionDescriptors.add(permissionDescriptor);
        getCollectionChangeSupport().fireCollectionChange(Type.ADD, "permissionDescriptor", permissionDescriptor);
    }

    /**
     * The remove call is the event argument, so Java performs the removal before the event fires.
     * That is the same order the other remove methods write out with a local variable.
     */
    public void removePermissionDescriptor(final PermissionConfigDescriptor permissionDescriptor) {
    	if (this.permissionDescriptors.containsIndex("id", permissionDescriptor.getId())) {
            getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "permissionDescriptor",
            		this.permissionDescriptors.remove(permissionDescriptor));
    	}
    }

	public boolean isPermissionsEnabled() {
		return permissionsEnabled;
	}

	/**
	 * Reads the old flag before writing so the event carries both values. The boolean overload
	 * fires only on a real change, so false to true notifies and true to true does not.
	 */
	public void setPermissionsEnabled(boolean permissionsEnabled) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final boolean prevPermissionsEnabled = this.permissionsEnabled;
		this.permissionsEnabled = permissionsEnabled;
		propertyChangeSupport.firePropertyChange("permissionsEnabled", prevPermissionsEnabled, permissionsEnabled);
	}
    
}
