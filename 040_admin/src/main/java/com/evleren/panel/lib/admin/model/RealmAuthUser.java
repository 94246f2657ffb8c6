/*
 * Username and password pair stored as a model object, and kept in the realm-authentication
 * collection of SecureableServerInstance. Both setters fire property-change events carrying the
 * old and new values.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class RealmAuthUser extends ModelObject {

    @IndexedCollection.Indexed(true)
    private String userName;
    private String password;
    private static final long serialVersionUID = 1L;

    public RealmAuthUser() {
    }

    public RealmAuthUser(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Passes a known id to ModelObject instead of letting the superclass pick one.
     */
    public RealmAuthUser(String id, String userName, String password) {
        super(id);
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        // The old value is read first, then the assignment supplies the new value for the event.
        this.getPropertyChangeSupport().firePropertyChange("userName",
                this.userName, this.userName = userName);
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        // The value is stored exactly as given; this class does not transform it.
        this.getPropertyChangeSupport().firePropertyChange("password",
                this.password, this.password = password);
    }

}
