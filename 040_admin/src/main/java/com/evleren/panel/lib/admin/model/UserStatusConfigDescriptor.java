package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * Provides a descriptor for a user status.
 */
public class UserStatusConfigDescriptor extends ModelObject implements Comparable<UserStatusConfigDescriptor>
{
    private static final long serialVersionUID = 1L;

    /**
     * The identifier is the indexed field of a descriptor.
     */
    @IndexedCollection.Indexed(true)
    private String identifier;
    private String name;
    private String i18nKey;
    private String description;
    private String descriptionI18nKey;
    private String defaultColor;
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int priority;

    /**
     * Create a new descriptor with no initial data set.
     */
    public UserStatusConfigDescriptor()
    {
    }

    /**
     * Create a new descriptor with initial data.
     *
     * @param identifier        the identifier of the state
     * @param name              the name of the state
     * @param i18nKey           the i18n key for the name
     * @param description       the description of the state
     * @param descriptionI18nKey the i18n key for the description
     * @param priority          the priority of the state
     * @param defaultColor      the default color of the state in hex
     */
    public UserStatusConfigDescriptor(String identifier, String name, String i18nKey, String description,
            String descriptionI18nKey, int priority, String defaultColor)
    {
        // The constructor takes priority before defaultColor, unlike the field order, so callers
        // must pass them in that order.
        this.identifier = identifier;
        this.name = name;
        this.i18nKey = i18nKey;
        this.description = description;
        this.descriptionI18nKey = descriptionI18nKey;
        this.priority = priority;
        this.defaultColor = defaultColor;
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
        // Setters fire events only when old and new values differ.
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.identifier;
        this.identifier = identifier;
        propertyChangeSupport.firePropertyChange("identifier", oldValue, identifier);
    }

    /**
     * Return the name.
     *
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Set the name.
     *
     * @param name the new name
     */
    public void setName(String name)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.name;
        this.name = name;
        propertyChangeSupport.firePropertyChange("name", oldValue, name);
    }

    /**
     * Return the i18n key for translating the name.
     *
     * @return the name i18n key
     */
    public String getI18nKey()
    {
        return this.i18nKey;
    }

    /**
     * Set the i18n key for translating the name.
     *
     * @param i18nKey the new i18n key
     */
    public void setI18nKey(String i18nKey)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.i18nKey;
        this.i18nKey = i18nKey;
        propertyChangeSupport.firePropertyChange("i18nKey", oldValue, i18nKey);
    }

    /**
     * Return the description.
     *
     * @return the description
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Set the description.
     *
     * @param description the new description
     */
    public void setDescription(String description)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.description;
        this.description = description;
        propertyChangeSupport.firePropertyChange("description", oldValue, description);
    }

    /**
     * Return the i18n key for translating the description.
     *
     * @return the description i18n key
     */
    public String getDescriptionI18nKey()
    {
        return this.descriptionI18nKey;
    }

    /**
     * Set the i18n key for translating the description.
     *
     * @param descriptionI18nKey the new i18n key
     */
    public void setDescriptionI18nKey(String descriptionI18nKey)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.descriptionI18nKey;
        this.descriptionI18nKey = descriptionI18nKey;
        propertyChangeSupport.firePropertyChange("descriptionI18nKey", oldValue, descriptionI18nKey);
    }

    /**
     * Return the default color of the state (in hex).
     *
     * @return the default color
     */
    public String getDefaultColor()
    {
        return this.defaultColor;
    }

    /**
     * Set the default color of the state (in hex).
     *
     * @param defaultColor the new default color
     */
    public void setDefaultColor(String defaultColor)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.defaultColor;
        this.defaultColor = defaultColor;
        propertyChangeSupport.firePropertyChange("defaultColor", oldValue, defaultColor);
    }

    /**
     * Return the priority of the state.
     *
     * @return the priority
     */
    public int getPriority()
    {
        return this.priority;
    }

    /**
     * Set the priority of the state.
     *
     * @param priority the new priority
     */
    public void setPriority(int priority)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        int oldValue = this.priority;
        this.priority = priority;
        // The int overload fires only when the priority changes.
        propertyChangeSupport.firePropertyChange("priority", oldValue, priority);
    }

    @Override
    public int compareTo(UserStatusConfigDescriptor other)
    {
        // Ordering uses the name alone. Identifier and priority are ignored, and the comparison is
        // case-sensitive, so "Zulu" sorts before "away". Two descriptors with the same name
        // compare as 0, so a sorted set keeps only one of them. A null name on either side throws
        // NullPointerException.
        return this.name.compareTo(other.getName());
    }

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        // Only identifier and name are shown. Other fields are left out.
        stringBuilder.append("UserStatusConfigDescriptor [identifier=");
        stringBuilder.append(this.identifier);
        stringBuilder.append(", name=");
        stringBuilder.append(this.name);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
