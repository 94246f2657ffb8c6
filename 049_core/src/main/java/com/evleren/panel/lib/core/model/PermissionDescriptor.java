package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection.Indexed;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * Describes a permission
 * 
 */
public class PermissionDescriptor extends ModelObject implements Comparable<PermissionDescriptor> {

    /**
     * Configuration identifier
     */
    @Indexed(true)
    private String configurationId;

    /**
     * Permission identifier
     */
    private String identifier;

    /**
     * User friendly display name
     */
    private String displayName;

    /**
     * Description
     */
    private String description;

    /**
     * Class of subject to which the permission is applied
     */
    @Indexed
    private Class<?> subjectClass;

    /**
     * The field values below are what serialization writes. Changing the field layout without
     * changing this number risks mismatched streams.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public PermissionDescriptor() {
        super();
    }

    /**
     * Constructor
     * 
     * @param configurationId
     *            configuration identifier
     * @param identifier
     *            permission identifier
     * @param displayName
     *            user friendly display name
     * @param description
     *            description
     * @param subjectClass
     *            class of subject to which the permission is applied
     */
    public PermissionDescriptor(String configurationId, String identifier, String displayName, String description,
            Class<?> subjectClass) {
        super();

        // Fields are assigned directly rather than through the setters, so construction fires no
        // property-change events.
        this.configurationId = configurationId;
        this.identifier = identifier;
        this.displayName = displayName;
        this.description = description;
        this.subjectClass = subjectClass;
    }

    /**
     * Obtain configuration identifier
     * 
     * @return configuration identifier
     */
    public String getConfigurationId() {
        return configurationId;
    }

    /**
     * Set configuration identifier
     * 
     * @param configurationId
     *            configuration identifier
     */
    public void setConfigurationId(String configurationId) {
        // Every setter follows the same pattern: capture the old value, assign, then fire with old
        // and new. Listeners therefore always observe the updated field.
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldConfigurationId = this.configurationId;
        this.configurationId = configurationId;
        propertyChangeSupport.firePropertyChange("configurationId", oldConfigurationId, configurationId);
    }

    /**
     * Obtain permission identifier
     * 
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Set permission identifier
     * 
     * @param identifier
     *            the identifier to set
     */
    public void setIdentifier(String identifier) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldIdentifier = this.identifier;
        this.identifier = identifier;
        propertyChangeSupport.firePropertyChange("identifier", oldIdentifier, identifier);
    }

    /**
     * Obtain user friendly display name
     * 
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Set user friendly display name
     * 
     * @param displayName
     *            the displayName to set
     */
    public void setDisplayName(String displayName) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldDisplayName = this.displayName;
        this.displayName = displayName;
        propertyChangeSupport.firePropertyChange("displayName", oldDisplayName, displayName);
    }

    /**
     * Obtain description
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set description
     * 
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldDescription = this.description;
        this.description = description;
        propertyChangeSupport.firePropertyChange("description", oldDescription, description);
    }

    /**
     * Obtain class of subject to which the permission is applied
     * 
     * @return subject class
     * @see IPermissible
     */
    public Class<?> getSubjectClass() {
        return subjectClass;
    }

    /**
     * Set class of subject to which the permission is applied
     * 
     * @param subjectClass
     *            subject class to set
     * @see IPermissible
     */
    public void setSubjectClass(Class<?> subjectClass) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        Class<?> oldSubjectClass = this.subjectClass;
        this.subjectClass = subjectClass;
        propertyChangeSupport.firePropertyChange("subjectClass", oldSubjectClass, subjectClass);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(PermissionDescriptor other) {
        // The comparison is case-insensitive on display name only. For example, "Admin" and
        // "admin" compare as 0, so a sorted set keeps just one of them. A null display name on
        // either side throws NullPointerException.
        return getDisplayName().compareToIgnoreCase(other.getDisplayName());
    }
}
