package com.evleren.panel.lib.contact.database.model;

import com.evleren.panel.lib.communication.event.Event;

/**
 * Base class for events that describe a change to an entity in the database.
 * It carries the type of change and the id of the changed entity.
 */
public abstract class ChangeEvent extends Event {

    private static final long serialVersionUID = 7920843306732255500L;

    /**
     * This contains the type of change that has occurred
     */
    private ChangeEventType type;

    /**
     * This contains the id of the entity that has changed
     */
    private long entityId;

    /**
     * Creates a new instance of ChangeEvent with the type and the entityId.
     * 
     * @param id the id of the entity that has changed
     * @param type what happened to the entity
     */
    public ChangeEvent(long id, ChangeEventType type) {
        // The constructor stores type and id without the checks the setters apply. A null type or
        // negative id passed here is kept as given.
        super();
        this.type = type;
        this.entityId = id;
    }

    public ChangeEventType getType() {
        return type;
    }

    /**
     * Sets the {@link ChangeEventType} to the provided value
     * 
     * @param type to set. This cannot be NULL
     */
    public void setType(ChangeEventType type) {
        // Rejecting null here means a type set through this method is never null.
        if (type == null) {
            throw new IllegalArgumentException("ChangeEventType type should never be null");
        }
        this.type = type;
    }

    public long getEntityId() {
        return entityId;
    }

    /**
     * Set a new entityId. Note the entityId should not be negative.
     * 
     * @param id the id to set
     */
    public void setEntityId(long id) {
        // Zero is accepted; only negative ids are rejected.
        if (id < 0) {
            throw new IllegalArgumentException("Long id cannot be < 0");
        }
        this.entityId = id;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("ChangeEvent [, ").append("eventId=").append(this.getEventId())
                .append("type=").append(type).append(", entityId=").append(entityId).append("]").toString();
    }

}
