/*
 * Observable email address with a free-text type, used as a member of the model Contact.
 */
package com.evleren.panel.lib.contact.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class EmailAddress extends ModelObject {

    private static final long serialVersionUID = 1L;

    private String address;
    private String type;

    public EmailAddress() {
        super();
    }

    /**
     * Assigns the fields directly, so building an address this way fires no property change; only
     * the setters notify.
     */
    public EmailAddress(String address, String type) {
        super();
        this.address = address;
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldAddress = this.address;
        this.address = address;
        // Fires address with old and new value; nothing fires when both are equal and non-null.
        propertyChangeSupport.firePropertyChange("address", oldAddress, address);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldType = this.type;
        this.type = type;
        propertyChangeSupport.firePropertyChange("type", oldType, type);
    }

    @Override
    public String toString() {
        // Prints both fields, e.g. EmailAddress [address=null, type=null] for a fresh instance.
        return "EmailAddress [address=" + address + ", type=" + type + "]";
    }
}
