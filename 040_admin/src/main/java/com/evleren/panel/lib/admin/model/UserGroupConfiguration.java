package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Represents a grouping of users.
 */
public class UserGroupConfiguration extends ModelObject implements PermissionTarget, IPermisisonConfigurationSubject
{
    /**
     * Indexed, so a collection holding groups can index them by display name.
     */
    @IndexedCollection.Indexed(true)
    private String displayName;

    /**
     * Members and permissions are left out of the JSON form, so a group read back from JSON starts
     * with both collections empty.
     */
    @JsonIgnore
    private final BaseIndexedCollection<UserConfiguration> users;

    @JsonIgnore
    private final BaseIndexedCollection<PermissionConfig> permissions;
    
    /**
     * Public, static and not final, so it is shared by every instance.
     */
    public static String allUserGroupConfigId = "21d97061-ff6a-11e1-a21f-0800200c9a66";

    private static final long serialVersionUID = 1L;

    /**
     * Create a new user group configuration instance.
     */
    public UserGroupConfiguration()
    {
        // Both collections are final and must be created in every constructor. This constructor
        // sets no id.
        this.permissions = new BaseIndexedCollection<PermissionConfig>(PermissionConfig.class);
        this.users = new BaseIndexedCollection<UserConfiguration>(UserConfiguration.class);
    }

    /**
     * Create a new user group configuration instance.
     *
     * @param id          the id of the group
     * @param displayName the display name of the group
     */
    public UserGroupConfiguration(String id, String displayName)
    {
        super(id);
        this.permissions = new BaseIndexedCollection<PermissionConfig>(PermissionConfig.class);
        this.displayName = displayName;
        this.users = new BaseIndexedCollection<UserConfiguration>(UserConfiguration.class);
    }

    /**
     * Return the display name of the group.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        return this.displayName;
    }

    /**
     * Set the display name of the group.
     *
     * @param displayName the new display name
     */
    public void setDisplayName(String displayName)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.displayName;
        this.displayName = displayName;
        // Fired after the assignment, so listeners reading the getter see the new value.
        // PropertyChangeSupport sends no event when old and new are equal and non-null.
        propertyChangeSupport.firePropertyChange("displayName", oldValue, displayName);
    }

    /**
     * Returns the users in the group.
     *
     * @return the users in the group
     */
    public IndexedCollection<UserConfiguration> getUsers()
    {
        return this.users;
    }

    /**
     * Add a user to the group.
     *
     * @param user the user to be added
     */
    public void addUser(UserConfiguration user)
    {
        // Unlike removeUser, nothing checks membership first, so every call fires an ADD event.
        this.users.add(user);
        this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "user", user);
    }

    /**
     * Remove a user from the group.
     *
     * @param user the user to be removed
     */
    public void removeUser(UserConfiguration user)
    {
        // Membership is checked by the "id" index. A user not in the group causes no event. A null
        // user throws here.
        if (this.users.containsIndex("id", user.getId()))
        {
            // The removal runs as an argument, so it finishes before listeners are told. The event
            // carries what remove returned.
            this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "user",
                    this.users.remove(user));
        }
    }

    /**
     * Returns the permissions associated with the group.
     *
     * @return the permissions
     */
    public IndexedCollection<PermissionConfig> getPermissions()
    {
        return this.permissions;
    }

    /**
     * Add a permission to the group.
     *
     * @param permission the permission in question
     */
    public void addPermission(PermissionConfig permission)
    {
        this.permissions.add(permission);
        this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "permission",
                permission);
    }

    /**
     * Remove a permission from the group.
     *
     * @param permission the permission in question
     */
    public void removePermission(PermissionConfig permission)
    {
        // Matched by the "id" index, as in removeUser. Absent permissions fire nothing.
        if (this.permissions.containsIndex("id", permission.getId()))
        {
            this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "permission",
                    this.permissions.remove(permission));
        }
    }

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("UserGroupConfiguration [displayName=");
        stringBuilder.append(this.displayName);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * As a permission target, a group shows its display name and is keyed by its model id.
     */
    @Override
    public String getPermissionDisplayName()
    {
        return this.getDisplayName();
    }

    @Override
    public String getPermissionId()
    {
        return this.getId();
    }
}
