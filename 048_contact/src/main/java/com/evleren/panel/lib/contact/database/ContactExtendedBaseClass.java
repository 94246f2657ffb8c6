/*
 * Base for records that belong to a contact. It adds the owning contact's id, which defaults to 0
 * until it is set.
 */
package com.evleren.panel.lib.contact.database;

public abstract class ContactExtendedBaseClass extends ContactBaseClass {

    private static final long serialVersionUID = -4749626836929561132L;

    protected long contactId;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }
}
