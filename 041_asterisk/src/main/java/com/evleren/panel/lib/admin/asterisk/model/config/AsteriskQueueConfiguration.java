/*
 * Holds one Asterisk queue's settings as an observable, indexed model object that also serves as a
 * permission target. Scalar setters read the old value, assign the new one and fire a property
 * change. The set of alert ids changes only through addAlert and removeAlert, which fire ADD or
 * REMOVE collection events under the name "alert" when the set actually changes. Permissions use
 * the model id as the key and show the display name together with the queue identifier.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Class which holds queue information for Asterisk
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskQueueConfiguration extends ModelObject implements PermissionTarget {

    private static final long serialVersionUID = 1L;

    /**
     * Queue display name
     */
    @IndexedCollection.Indexed
    private String displayName;

    /**
     * Unique queue identifier
     */
    @IndexedCollection.Indexed(true)
    private String identifier;

    /**
     * Final destination extension identifier
     */
    @IndexedCollection.Indexed
    private String destinationExtension;
    
    /**
     * Final destination context
     */
    @IndexedCollection.Indexed
    private String destinationContext;

    /**
     * Is this queue enabled for the different services
     */
    @IndexedCollection.Indexed
    private boolean enabled = false;
    
    /**
     * Ids of the alerts associated with this queue
     */
    @IndexedCollection.Indexed
    private final Set<String> queueAlerts = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Empty-args constructor for Jackson
     */
    public AsteriskQueueConfiguration() {
    }

    /**
     * Complete-arg constructor
     * 
     * @param id
     * @param name
     * @param identifier
     */
    public AsteriskQueueConfiguration(String id, String name, String identifier) {
	// Constructor assignments fire no property changes; the destination fields stay null and
	// enabled stays false.
	super(id);
	this.displayName = name;
	this.identifier = identifier;
    }

    public String getDisplayName() {
	return displayName;
    }

    public void setDisplayName( final String displayName) {
        // The old value is read before assignment so listeners receive both values; equal non-null
        // values produce no event.
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldDisplayName = this.displayName;
        this.displayName = displayName;
        propertyChangeSupport.firePropertyChange("displayName", oldDisplayName, displayName);
    }

    public String getIdentifier() {
	return identifier;
    }

    public void setIdentifier( final String identifier) {
        // Changing the identifier also changes what getPermissionDisplayName returns, but only an
        // "identifier" property change is fired.
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldIdentifier = this.identifier;
        this.identifier = identifier;
        propertyChangeSupport.firePropertyChange("identifier", oldIdentifier, identifier);
    }

    /**
     * @return the destinationExtension
     */
    public String getDestinationExtension() {
        return destinationExtension;
    }

    /**
     * @param destinationExtension the destinationExtension to set
     */
    public void setDestinationExtension( final String destinationExtension) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        // Equal non-null old and new extensions produce no event, as with the other setters.
        final String oldDestinationExtension = this.destinationExtension;
        this.destinationExtension = destinationExtension;
        propertyChangeSupport.firePropertyChange("destinationExtension", oldDestinationExtension, destinationExtension);
    }
    
    /**
     * @return the destinationContext
     */
    public String getDestinationContext() {
        return destinationContext;
    }

    /**
     * @param destinationContext the destinationContext to set
     */
    public void setDestinationContext( final String destinationContext) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        // Stored and announced independently of destinationExtension; nothing checks that the two
        // are set together.
        final String oldDestinationContext = this.destinationContext;
        this.destinationContext = destinationContext;
        propertyChangeSupport.firePropertyChange("destinationContext", oldDestinationContext, destinationContext);
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
	return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled( final boolean enabled) {
        // The boolean firePropertyChange fires nothing when the value does not change, for example
        // setEnabled(false) on a new queue.
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final boolean oldEnabled = this.enabled;
        this.enabled = enabled;
        propertyChangeSupport.firePropertyChange("enabled", oldEnabled, enabled);
    }

    /**
     * @return the queueAlerts
     */
    public Set<String> getAlerts() {
	// Returns the live set rather than a copy, so changes made through it fire no events; for
	// bean-style mapping the property appears as alerts.
	return queueAlerts;
    }

    /**
     * @param alertId
     */
    public void addAlert(String alertId) {
	// Only ids are stored, and nothing checks that an id refers to an existing alert. A duplicate
	// returns false and fires nothing, and a null id throws NullPointerException from the
	// ConcurrentHashMap-backed set.
	boolean newVal = this.queueAlerts.add(alertId);

	if (newVal) {
	    getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "alert", alertId);
	}
    }

    public void removeAlert(String alertId) {
	// Fires REMOVE only when the id was present, so removing an unknown id is silent.
	boolean newVal = this.queueAlerts.remove(alertId);

	if (newVal) {
	    getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "alert", alertId);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	// Lists every field and the alert id set, followed by the model id.
	return new StringBuilder().append("AsteriskQueueConfiguration [displayName=").append(displayName).append(", identifier=").append(identifier).append(", destinationExtension=").append(destinationExtension)
        .append(", destinationContext=").append(destinationContext).append(", enabled=").append(enabled).append(", queueAlerts=").append(queueAlerts).append(", getId()=")
		.append(getId()).append("]").toString();
    }

    /**
     * The permission key is the model id, not the queue identifier, so changing the identifier
     * keeps existing permissions attached.
     */
    public String getPermissionId() {
	return getId();
    }

    public String getPermissionDisplayName() {
	// Combines the name and the identifier; for example, Sales with identifier 600 gives "Sales
	// <600>", and a null part prints as null.
	return new StringBuilder().append(getDisplayName()).append(" <").append(getIdentifier()).append(">").toString();
    }
}
