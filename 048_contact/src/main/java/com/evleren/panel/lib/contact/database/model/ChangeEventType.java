package com.evleren.panel.lib.contact.database.model;

/**
 * The type of change to an entity
 */
public enum ChangeEventType {
    /**
     * This indicates a new entry
     */
    NEW,
    /**
     * This indicates a changed entry
     */
    UPDATE,
    /**
     * This indicates a removed entry
     */
    DELETE
}
