package com.evleren.panel.lib.contact.database.model;

import com.evleren.panel.lib.contact.database.ContactDirectoryPermission;

import java.util.Optional;
import java.util.Set;

/**
 * The {@link PermissionChangeEvent} represents an event that changed
 * ContactDirectoryPermissions in the database. It carries the id of the
 * changed entity and, optionally, the set of changed permissions.
 */
public class PermissionChangeEvent extends ChangeEvent {

    private static final long serialVersionUID = 431283585950599616L;

    /**
     * This contains the set of {@link ContactDirectoryPermission} that has
     * changed
     */
    private Optional<Set<ContactDirectoryPermission>> entity = Optional.empty();

    /**
     * Creates a new instance of PermissionChangeEvent with the type and the
     * entityId.
     * 
     * @param id the id of the entity that has changed
     * @param type what happened to the entity
     */
    public PermissionChangeEvent(long id, ChangeEventType type) {
        super(id, type);

    }

    /**
     * Never null: entity starts empty and setEntity wraps null as empty.
     */
    public Optional<Set<ContactDirectoryPermission>> getEntity() {
        return entity;
    }

    /**
     * Sets the Permissions that have changed
     * 
     * @param entity the set of {@link ContactDirectoryPermission} to set, may
     *        be null
     */
    public void setEntity(Set<ContactDirectoryPermission> entity) {
        this.entity = Optional.ofNullable(entity);
    }

    /**
     * Creates a copy of this {@link PermissionChangeEvent} whose event id is
     * the permissions topic of the Directory specified by directoryId.
     * 
     * @return a PermissionChangeEvent
     */
    public PermissionChangeEvent copyForDirectoryPermissions(long directoryId) {
        // The copy gets the same Optional and Set instance as this event. Adding to or removing
        // from the set after copying shows in both events. Only the event id differs.
        PermissionChangeEvent result = new PermissionChangeEvent(this.getEntityId(), this.getType());
        result.entity = entity;
        result.setEventId(topicFordirectoryPermissions(directoryId));
        return result;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("Permission").append(super.toString()).toString();
    }

    /**
     * The topic for events that occur to Permissions of the specified
     * directoryId.
     * 
     * @return The topic String.
     */
    public static String topicFordirectoryPermissions(long directoryId) {
        // For directoryId 42 the topic is "[c.x.p.l.contact.database.ContactDirectoryPermission] !
        // /phonebook/userDirectories/42/permissions". The path is the directory's contacts path
        // from ContactChangeEvent plus "/permissions".
        return (new StringBuilder()).append("[c.x.p.l.contact.database.ContactDirectoryPermission] ! /phonebook/userDirectories/")
                                        .append(directoryId)
                                        .append("/permissions")
                                        .toString();
    }

}
