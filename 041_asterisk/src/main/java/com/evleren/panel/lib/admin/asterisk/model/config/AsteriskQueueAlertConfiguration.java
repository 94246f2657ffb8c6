/*
 * Holds one queue alert setup: a display name, three target-audience sets (included users,
 * excluded users, included user groups) and a map of alert configurations keyed by alert id. The
 * add, remove and update methods change these collections and fire ADD, REMOVE or UPDATE
 * collection events through the ModelObject support, but only when the collection really changed.
 * The display name setter fires a property change instead. As a PermissionTarget, it exposes its
 * model id and display name to permission handling.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Asterisk queue alert configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskQueueAlertConfiguration extends ModelObject implements PermissionTarget {

    private static final long serialVersionUID = 1L;

    /**
     * Display name of the queue alert
     */
    @IndexedCollection.Indexed
    private String displayName = "";

    /**
     * Set of user ids which should be included in the target audience of
     * this alert configuration
     */
    @IndexedCollection.Indexed
    private final Set<String> includedUsers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set of user ids which should be excluded from the target audience of
     * this alert configuration
     */
    @IndexedCollection.Indexed
    private final Set<String> excludedUsers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set of user group ids which should be included in the target audience of
     * this alert configuration
     */
    @IndexedCollection.Indexed
    private final Set<String> includedUserGroups = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Associated alerts for this queue alert configuration, keyed by alert id
     */
    @IndexedCollection.Indexed
    private final Map<String,AlertConfiguration> alerts = Collections.synchronizedMap(new LinkedHashMap<String,AlertConfiguration>());

    /**
     * Empty-arg constructor required for Jackson
     */
    public AsteriskQueueAlertConfiguration() {
    }

    /**
     * Name-only constructor
     * 
     * @param name
     */
    public AsteriskQueueAlertConfiguration(String name) {
	// Assigns the field directly, so no property change is fired, and the id is whatever
	// ModelObject's no-arg constructor leaves.
	this.displayName = name;
    }

    public AsteriskQueueAlertConfiguration(String id, String name) {
	// The id goes to ModelObject and is what getPermissionId later returns through getId.
	super(id);
	this.displayName = name;
    }

    public String getDisplayName() {
	return displayName;
    }

    public void setDisplayName( final String displayName) {
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null,
        // so setting the same name twice notifies listeners once.
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldDisplayName = this.displayName;
        this.displayName = displayName;
        propertyChangeSupport.firePropertyChange("displayName", oldDisplayName, displayName);
    }

    public String getPermissionId() {
	// Permission entries refer to this configuration by model id, so renaming it does not change
	// its permission key.
	return getId();
    }

    public String getPermissionDisplayName() {
	return getDisplayName();
    }

    /**
     * @return the includedUsers
     */
    public Set<String> getIncludedUsers() {
	// Returns the live backing set, not a copy, so adding to it directly bypasses addIncludedUser
	// and fires no collection event.
	return includedUsers;
    }

    /**
     * @param includedUserId
     */
    public void addIncludedUser(String includedUserId) {
	// Set.add returns false for a duplicate, so adding the same id twice fires one event; the
	// ConcurrentHashMap-backed set throws NullPointerException for a null id.
	boolean newVal = this.includedUsers.add(includedUserId);

	if (newVal) {
	    getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "includedUsers", includedUserId);
	}
    }

    public void removeIncludedUser(String includedUserId) {
	// remove returns true only if the id was present, so removing an absent id fires nothing.
	boolean newVal = this.includedUsers.remove(includedUserId);

	if (newVal) {
	    getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "includedUsers", includedUserId);
	}
    }

    /**
     * @return the excludedUsers
     */
    public Set<String> getExcludedUsers() {
	return excludedUsers;
    }

    /**
     * @param excludedUserId
     */
    public void addExcludedUser(String excludedUserId) {
	// As with included users, a duplicate add is silent and a null id throws NullPointerException.
	boolean newVal = this.excludedUsers.add(excludedUserId);

	if (newVal) {
	    getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "excludedUsers", excludedUserId);
	}
    }

    public void removeExcludedUser(String excludedUserId) {
	// Fires REMOVE only when the id was actually in the set.
	boolean newVal = this.excludedUsers.remove(excludedUserId);

	if (newVal) {
	    getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "excludedUsers", excludedUserId);
	}
    }

    /**
     * @return the includedUserGroups
     */
    public Set<String> getIncludedUserGroups() {
	return includedUserGroups;
    }

    /**
     * @param includedUserGroupId
     */
    public void addIncludedUserGroup(String includedUserGroupId) {
	// Group ids follow the same rule: one ADD event per new id, none for duplicates.
	boolean newVal = this.includedUserGroups.add(includedUserGroupId);

	if (newVal) {
	    getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "includedUserGroups", includedUserGroupId);
	}
    }

    public void removeIncludedUserGroup(String includedUserGroupId) {
	// Fires REMOVE only when the group id was present.
	boolean newVal = this.includedUserGroups.remove(includedUserGroupId);

	if (newVal) {
	    getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "includedUserGroups", includedUserGroupId);
	}
    }

    /**
     * @return the alerts
     */
    public Map<String,AlertConfiguration> getAlerts() {
	// Returns the live synchronized map in insertion order; iterating it requires synchronizing on
	// the map, and direct puts fire no events.
	return alerts;
    }

    /**
     * @param alert
     */
    public void addAlert(AlertConfiguration alert) {
        // Adds only when no alert with this id exists, so an existing entry is never overwritten
        // here; updateAlert replaces entries. Listeners must match the property name "alert", not
        // the field name.
        if (!this.alerts.containsKey(alert.getId())) {
            this.alerts.put(alert.getId(), alert);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "alert", alert);
        }
    }

    public void removeAlert(AlertConfiguration alert) {
	// Removal is by id alone, so any object with a matching getId removes the stored entry; the
	// event carries the passed object, which may differ from the removed value.
	AlertConfiguration val = this.alerts.remove(alert.getId());

	if (val != null) {
	    getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "alert", alert);
	}
    }
    
    public void updateAlert(AlertConfiguration alert) {
        // Replaces only an existing entry, and an unknown id is ignored rather than added;
        // re-putting a key in a LinkedHashMap keeps its original position.
        if (this.alerts.containsKey(alert.getId())) {
            this.alerts.put(alert.getId(), alert);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.UPDATE, "alert", alert);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	// Prints every set and the whole alert map, so the output grows with the number of entries.
	return new StringBuilder().append("AsteriskQueueAlertConfiguration [displayName=").append(displayName).append(", includedUsers=").append(includedUsers)
		.append(", excludedUsers=").append(excludedUsers).append(", includedUserGroups=").append(includedUserGroups).append(", alerts=").append(alerts)
		.append(", getId()=").append(getId()).append("]").toString();
    }
}
