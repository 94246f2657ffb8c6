/*
 * Key/value pair kept as a model object. Its setters report each change as a bean property-change
 * event named after the field. The argument constructor assigns the fields directly, so listeners
 * are not told about the initial values.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * LicenseActivationProperty.java
 * 
 * License activation property.
 *
 */
public class LicenseActivationProperty extends ModelObject
{
    private static final long serialVersionUID = 8100425077422288789L;
    /**
     * key is the only field of this class marked IndexedCollection.Indexed.
     */
    @IndexedCollection.Indexed(true)
    private String key;
    private String value;
    
    /**
     * LicenseActivationProperty ctor.
     */
    public LicenseActivationProperty()
    {
    }

    /**
     * LicenseActivationProperty ctor.
     * 
     * @param key Parameter key.
     * @param value Parameter value.
     */
    public LicenseActivationProperty(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    /** @return Parameter key. */
    public String getKey()
    {
        return key;
    }

    /** @param key Parameter key. */
    public void setKey(String key)
    {
        // The old key is read before the assignment so the event carries both.
        // PropertyChangeSupport skips the event only when both values are non-null and equal.
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldKey = this.key;
        this.key = key;
        propertyChangeSupport.firePropertyChange("key", oldKey, key);
    }
    
    /** @return Parameter value. */
    public String getValue()
    {
        return value;
    }

    /** @param value Parameter value. */
    public void setValue(String value)
    {
        // Same pattern for "value": capture the old value, assign, then fire.
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldValue = this.value;
        this.value = value;
        propertyChangeSupport.firePropertyChange("value", oldValue, value);
    }
}
