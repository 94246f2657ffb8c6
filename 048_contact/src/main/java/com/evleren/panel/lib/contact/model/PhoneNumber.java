/*
 * Observable phone number with a free-text type, held in the model Contact's phoneNumbers
 * collection; it has no extension field, unlike the database PhoneNumber.
 */
package com.evleren.panel.lib.contact.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class PhoneNumber extends ModelObject {

    private static final long serialVersionUID = 1L;

    private String number;
    private String type;

    public PhoneNumber() {
        super();
    }

    /**
     * Sets number and type directly, so no property change fires; the arguments are number first,
     * then type.
     */
    public PhoneNumber(String number, String type) {
        super();
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldNumber = this.number;
        this.number = number;
        // Fires number with the old and new value; a repeated equal non-null value fires nothing.
        propertyChangeSupport.firePropertyChange("number", oldNumber, number);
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
        return "PhoneNumber [number=" + number + ", type=" + type + "]";
    }
}
