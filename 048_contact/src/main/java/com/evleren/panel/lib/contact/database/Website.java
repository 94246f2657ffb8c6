/*
 * Stores one labelled web address attached to a contact through the inherited contactId.
 */
package com.evleren.panel.lib.contact.database;

public class Website extends ContactExtendedBaseClass {

    private static final long serialVersionUID = 1L;

    private String label = "";
    /**
     * The field keeps the upper-case name URL, matched by getURL and setURL; like label it starts
     * as an empty string.
     */
    private String URL = "";

    public Website() {
        super();
    }

    public Website(long contactId, String label, String URL) {
        super();
        this.contactId = contactId;
        this.label = label;
        this.URL = URL;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    @Override
    public String toString() {
        // Prints URL= with the stored value, which is empty for an unfilled entry.
        return (new StringBuilder()).append("Website [").append("id=").append(id).append(", contactId=")
                .append(contactId).append(", label=").append(label).append(", URL=").append(URL).append("]").toString();
    }

}
