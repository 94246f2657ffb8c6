package com.evleren.panel.lib.contact.database.model;

import com.evleren.panel.lib.contact.model.Contact;

import java.util.Optional;

/**
 * The {@link ContactChangeEvent} represents an event that changed a Contact in
 * the database. It carries the id of the changed contact and, optionally, the
 * Contact itself.
 */
public class ContactChangeEvent extends ChangeEvent {

    private static final long serialVersionUID = -934061743508075483L;

    /**
     * This contains the {@link Contact} that has changed
     */
    private Optional<Contact> entity = Optional.empty();

    /**
     * Creates a new instance of ContactChangeEvent with the type and the
     * entityId.
     * 
     * @param id the id of the entity that has changed
     * @param type what happened to the entity
     */
    public ContactChangeEvent(long id, ChangeEventType type) {
        super(id, type);
    }

    public Optional<Contact> getEntity() {
        return entity;
    }

    /**
     * Sets the contact that has changed
     * 
     * @param entity to set, may be null (for example for a DELETE
     *        {@link ContactChangeEvent}).
     */
    public void setEntity(Contact entity) {
        // ofNullable turns null into an empty Optional, so getEntity never returns null.
        this.entity = Optional.ofNullable(entity);
    }

    /**
     * Creates a copy of this {@link ContactChangeEvent} whose event id is the
     * contacts topic of the given directory.
     * 
     * @param directoryId to use in the topic
     * @return a ContactChangeEvent
     */
    public ContactChangeEvent copyForDirectoryContacts(long directoryId) {
        // The copy gets the same Optional, and so the same Contact instance, as this event. A
        // change to that Contact shows in both events. Only the event id differs, and this event
        // keeps its own.
        ContactChangeEvent result = new ContactChangeEvent(this.getEntityId(), this.getType());
        result.entity = entity;
        result.setEventId(topicForDirectoryContacts(directoryId));
        return result;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("Contact").append(super.toString()).toString();
    }

    /**
     * The topic for events that occur to Contacts of a Directory.
     * 
     * @param directoryId to use in the topic.
     * @return The topic String.
     */
    public static String topicForDirectoryContacts(long directoryId) {
        // For directoryId 42 the topic is "[c.x.p.l.contact.database.Contact] !
        // /phonebook/userDirectories/42".
        return (new StringBuilder()).append("[c.x.p.l.contact.database.Contact] ! /phonebook/userDirectories/")
                .append(directoryId).toString();
    }

}
