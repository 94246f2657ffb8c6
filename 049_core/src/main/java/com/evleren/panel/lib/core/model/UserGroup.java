/*
 * Models a group that listeners can observe, keyed by configuration id, with an indexed collection
 * of member users. Setters fire property changes named after their field. addUser and removeUser
 * update the member collection and fire collection changes named "user". A removal fires only when
 * the user's id is in the id index. Like User, the group acts as a permission target through its
 * configuration id.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class UserGroup extends ModelObject implements LivePermissionTarget, IPermisisonSubject {
    private static final long serialVersionUID = 1L;

    // "all" users group constants.
    public static String allUserGroupConfigId = "21d97061-ff6a-11e1-a21f-0800200c9a66";
    /**
     * These constants are not final, so an assignment anywhere changes them for every reader.
     */
    public static String allUserGroupName = "All Users";

    @IndexedCollection.Indexed(true)
    private String configurationId;

    @IndexedCollection.Indexed(true)
    private String displayName;

    private BaseIndexedCollection<User> users;

    /**
     * This constructor leaves users null, so unless the group was built with the two-argument
     * constructor, addUser and removeUser throw and getUsers returns null.
     */
    public UserGroup() {
        super();
    }

    public UserGroup(String configurationId, String displayName) {
        super();
        this.configurationId = configurationId;
        this.displayName = displayName;
        this.users = new BaseIndexedCollection<User>(User.class);
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(String configurationId) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldConfigurationId = this.configurationId;
        this.configurationId = configurationId;
        propertyChangeSupport.firePropertyChange("configurationId", oldConfigurationId, configurationId);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldDisplayName = this.displayName;
        this.displayName = displayName;
        propertyChangeSupport.firePropertyChange("displayName", oldDisplayName, displayName);
    }

    public IndexedCollection<User> getUsers() {
        return users;
    }

    public void addUser(User user) {
        // No membership check is made first, so adding the same user twice is left to
        // BaseIndexedCollection.
        users.add(user);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "user", user);
    }

    public void removeUser(User user) {
        if (users.containsIndex("id", user.getId())) {
            // The event carries what remove returns rather than the argument passed in.
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "user", users.remove(user));
        }
    }

    @Override
    public String getPermissionId() {
        // Groups and users share the permission id scheme, each using its own configuration id.
        return getConfigurationId();
    }

    @Override
    public String toString() {
        // Only the display name is printed, not the configuration id or the members.
        StringBuilder builder = new StringBuilder();
        builder.append("UserGroup [displayName=");
        builder.append(displayName);
        builder.append("]");
        return builder.toString();
    }
}
