package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection.Indexed;

import java.beans.PropertyChangeSupport;

/**
 * Permission set for a particular user group
 * 
 */
public class UserGroupPermissionSet extends PermissionSet {

    /**
     * User group subject to permission set
     */
    @Indexed(true)
    private UserGroup userGroup;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public UserGroupPermissionSet() {
        super();
    }

    /**
     * Constructor
     * 
     * @param userGroup
     *            user group subject to permission set
     */
    public UserGroupPermissionSet(UserGroup userGroup) {
        super();
        // Assigned without an event or refresh. A new set has no permissible yet, so there are no
        // watchers to update.
        this.userGroup = userGroup;
    }

    /**
     * Obtain user group subject to permission set
     * 
     * @return user group
     */
    public UserGroup getUserGroup() {
        return userGroup;
    }

    /**
     * Set user group subject to permission set
     * 
     * @param userGroup
     *            user group
     */
    public void setUserGroup(UserGroup userGroup) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        UserGroup oldUserGroup = this.userGroup;
        this.userGroup = userGroup;
        propertyChangeSupport.firePropertyChange("userGroup", oldUserGroup, userGroup);
        // Permissible.hasPermission looks group sets up by "userGroup". Changing the group
        // therefore changes which users this set grants to, so the owner's watchers are refreshed.
        refreshPermissionWatchers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.PermissionSet#getSubject()
     */
    @Override
    public IPermisisonSubject getSubject() {
        // The group itself is the subject. Null while no group has been assigned.
        return userGroup;
    }

}
