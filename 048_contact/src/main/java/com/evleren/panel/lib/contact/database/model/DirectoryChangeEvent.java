package com.evleren.panel.lib.contact.database.model;

import com.evleren.panel.lib.contact.database.ContactDirectory;

import java.util.Optional;

/**
 * The {@link DirectoryChangeEvent} represents an event that changed a Directory
 * in the database. It carries the id of the changed Directory and, optionally,
 * the Directory itself.
 */
public class DirectoryChangeEvent extends ChangeEvent {

    private static final long serialVersionUID = 916505425775268440L;

    /**
     * This contains the {@link ContactDirectory} that has changed
     */
    private Optional<ContactDirectory> entity = Optional.empty();

    /**
     * Creates a new instance of DirectoryChangeEvent with the type and the
     * entityId.
     * 
     * @param id the id of the entity that has changed
     * @param type what happened to the entity
     */
    public DirectoryChangeEvent(long id, ChangeEventType type) {
        super(id, type);

    }

    /**
     * Never null: entity starts empty and setEntity wraps null as empty.
     */
    public Optional<ContactDirectory> getEntity() {
        return entity;
    }

    /**
     * Sets the contact directory that has changed
     * 
     * @param entity to set, may be null
     */
    public void setEntity(ContactDirectory entity) {
        this.entity = Optional.ofNullable(entity);
    }

    /**
     * Creates a copy of this {@link DirectoryChangeEvent} whose event id is the
     * public directories topic.
     * 
     * @return a DirectoryChangeEvent
     */
    public DirectoryChangeEvent copyForPublicDirectories() {
        // All copy methods share this event's Optional and ContactDirectory instance with the
        // result and set only the result's event id. The original's event id is unchanged.
        DirectoryChangeEvent result = new DirectoryChangeEvent(this.getEntityId(), this.getType());
        result.entity = entity;
        result.setEventId(topicForPublicDirectories());
        return result;
    }

    /**
     * Creates a copy of this {@link DirectoryChangeEvent} whose event id is the
     * shared directories topic of the given user.
     * 
     * @return a DirectoryChangeEvent
     */
    public DirectoryChangeEvent copyForUserSharedDirectories(String userUUID) {
        // userUUID is appended as given. A null UUID therefore yields a topic ending in
        // "/phonebook/null".
        DirectoryChangeEvent result = new DirectoryChangeEvent(this.getEntityId(), this.getType());
        result.entity = entity;
        result.setEventId(topicForUsersSharedDirectories(userUUID));
        return result;
    }

    /**
     * Creates a copy of this {@link DirectoryChangeEvent} whose event id is the
     * directories topic of the user specified by the userUUID.
     * 
     * @return a DirectoryChangeEvent
     */
    public DirectoryChangeEvent copyForUserDirectories(String userUUID) {
        DirectoryChangeEvent result = new DirectoryChangeEvent(this.getEntityId(), this.getType());
        result.entity = entity;
        result.setEventId(topicForUserDirectories(userUUID));
        return result;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("Directory").append(super.toString()).toString();
    }

    /**
     * The topic for events that occur to public Directories.
     * 
     * @return The topic String.
     */
    public static String topicForPublicDirectories() {
        // A single fixed topic for all public directories, independent of any user or id.
        return "[c.x.p.l.contact.database.ContactDirectory] ! /phonebook/publicDirectories";
    }

    /**
     * Topic for events that occur to the Directories of the user specified by
     * the userUUID.
     * 
     * @return The topic String.
     */
    public static String topicForUserDirectories(String userUUID) {
        // For userUUID "u1" the topic is "[c.x.p.l.contact.database.ContactDirectory] !
        // /phonebook/u1".
        return (new StringBuilder()).append("[c.x.p.l.contact.database.ContactDirectory] ! /phonebook/").append(userUUID).toString();
    }

    /**
     * Topic for events that occur to Directories shared with the user
     * specified by the userUUID.
     * 
     * @return The topic String.
     */
    public static String topicForUsersSharedDirectories(String userUUID) {
        // The same prefix as topicForUserDirectories plus "/shared", so for "u1" it is
        // "[c.x.p.l.contact.database.ContactDirectory] ! /phonebook/u1/shared". A user's own
        // directories and directories shared with that user are therefore published on different
        // topics.
        return (new StringBuilder()).append("[c.x.p.l.contact.database.ContactDirectory] ! /phonebook/").append(userUUID).append("/shared").toString();
    }

}
