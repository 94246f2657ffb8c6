package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * Configures the color of a user status.
 */
public class UserStatusColorConfig extends ModelObject
{
    /**
     * Indexed, so a collection of color configs can index them by status identifier.
     */
    @IndexedCollection.Indexed(true)
    private String identifier;
    /**
     * A hex color string. The no-argument constructor leaves both fields null.
     */
    private String color;

    private static final long serialVersionUID = 1L;

    /**
     * Create a new configuration class with no data set.
     */
    public UserStatusColorConfig()
    {
    }

    /**
     * Create a new configuration instance.
     *
     * @param identifier the identifier of the state
     * @param color      the default color for the state (in hex)
     */
    public UserStatusColorConfig(String identifier, String color)
    {
        // The constructor assigns fields directly and fires no change events.
        this.identifier = identifier;
        this.color = color;
    }

    /**
     * Return the identifier.
     *
     * @return the identifier
     */
    public String getIdentifier()
    {
        return this.identifier;
    }

    /**
     * Set the identifier.
     *
     * @param identifier the new identifier
     */
    public void setIdentifier(String identifier)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.identifier;
        this.identifier = identifier;
        propertyChangeSupport.firePropertyChange("identifier", oldValue, identifier);
    }

    /**
     * Return the color (in hex).
     *
     * @return the color
     */
    public String getColor()
    {
        return this.color;
    }

    /**
     * Set the color (in hex).
     *
     * @param color the new color
     */
    public void setColor(String color)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.color;
        this.color = color;
        // No event is fired when old and new colors are equal and non-null.
        propertyChangeSupport.firePropertyChange("color", oldValue, color);
    }
}
