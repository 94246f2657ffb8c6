/*
 * Stores one free key/value entry attached to a contact through the inherited contactId, which
 * FullContact gathers in its customFields list.
 */
package com.evleren.panel.lib.contact.database;

public class CustomField extends ContactExtendedBaseClass {

    private static final long serialVersionUID = 1L;

    /**
     * Both strings default to empty, so a no-argument instance prints empty values rather than
     * null; the three-argument constructor stores whatever it is given, null included.
     */
    private String key = "";
    private String value = "";

    public CustomField() {
        super();
    }

    public CustomField(long contactId, String key, String value) {
        super();
        // contactId is the inherited field, assigned directly.
        this.contactId = contactId;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("CustomField [").append("id=").append(id).append(", contactId=")
                .append(contactId).append(", key=").append(key).append(", value=").append(value).append("]").toString();
    }

}
