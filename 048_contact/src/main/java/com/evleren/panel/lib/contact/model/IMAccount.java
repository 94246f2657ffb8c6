/*
 * Observable instant-messaging account: a username plus a type taken from a fixed enum, held in
 * the model Contact's imAccounts collection.
 */
package com.evleren.panel.lib.contact.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class IMAccount extends ModelObject {

    private static final long serialVersionUID = 1L;

    /**
     * An account type the contact configuration does not name is read as OTHER.
     */
    public enum Type {
        /**
         * With OTHER the only constant, any non-null type is OTHER.
         */
        OTHER
    }

    private String username;
    private Type type;

    public IMAccount() {
        super();
    }

    /**
     * Sets both fields without events; the no-argument constructor leaves type null.
     */
    public IMAccount(String username, Type type) {
        super();
        this.username = username;
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldUsername = this.username;
        this.username = username;
        propertyChangeSupport.firePropertyChange("username", oldUsername, username);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        Type oldType = this.type;
        this.type = type;
        // Enum constants are equal only to themselves, so setting the same type again fires
        // nothing.
        propertyChangeSupport.firePropertyChange("type", oldType, type);
    }
}
