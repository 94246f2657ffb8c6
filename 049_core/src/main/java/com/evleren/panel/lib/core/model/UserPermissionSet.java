package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection.Indexed;

import java.beans.PropertyChangeSupport;

/**
 * Permission set for a particular user
 * 
 */
public class UserPermissionSet extends PermissionSet {

    /**
     * User subject to permission set
     */
    @Indexed(true)
    private User user;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public UserPermissionSet() {
        super();
    }

    /**
     * Constructor
     * 
     * @param user
     *            user subject to permission set
     */
    public UserPermissionSet(User user) {
        super();
        // Assigned without an event or refresh. A new set has no permissible yet, so there is
        // nothing to notify.
        this.user = user;
    }

    /**
     * Obtain user subject to permission set
     * 
     * @return user
     */
    public User getUser() {
        return user;
    }

    /**
     * Set user subject to permission set
     * 
     * @param user
     *            user
     */
    public void setUser(User user) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        User oldUser = this.user;
        this.user = user;
        propertyChangeSupport.firePropertyChange("user", oldUser, user);
        // Permissible.hasPermission finds user sets by "user". Reassigning the user moves the
        // grant to another person, so the owner's watchers are refreshed.
        refreshPermissionWatchers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.core.model.PermissionSet#getSubject()
     */
    @Override
    public IPermisisonSubject getSubject() {
        // The user itself is the subject. Null while no user has been assigned.
        return user;
    }
}
