package com.evleren.panel.lib.contact.database;

import java.io.Serializable;

/**
 * Base for the phonebook's database records. id is the row's generated key and stays 0 until the
 * record is stored.
 */
public abstract class ContactBaseClass implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
