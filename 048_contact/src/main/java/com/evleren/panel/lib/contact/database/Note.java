/*
 * Stores one labelled text note attached to a contact through the inherited contactId; FullContact
 * gathers these in its notes list.
 */
package com.evleren.panel.lib.contact.database;

public class Note extends ContactExtendedBaseClass {

    private static final long serialVersionUID = 1L;

    /**
     * Empty by default, so an unfilled note prints label= and text= with nothing after them; the
     * constructor can still store null.
     */
    private String label = "";
    private String text = "";

    public Note() {
        super();
    }

    public Note(long contactId, String label, String text) {
        super();
        this.contactId = contactId;
        this.label = label;
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("Note [").append("id=").append(id).append(", contactId=")
                .append(contactId).append(", label=").append(label).append(", text=").append(text).append("]").toString();
    }

}
