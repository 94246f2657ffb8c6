/*
 * Stores one labelled phone number, with an optional extension, attached to a contact through the
 * inherited contactId.
 */
package com.evleren.panel.lib.contact.database;

public class PhoneNumber extends ContactExtendedBaseClass {

    private static final long serialVersionUID = 1L;

    private String label = "";
    private String number = "";
    /**
     * The extension is a separate string and stays empty when none applies, as in new
     * PhoneNumber(3, "work", "555", "") in the conversion test.
     */
    private String extension = "";

    public PhoneNumber() {
        super();
    }

    /**
     * Argument order is contactId, label, number, extension; swapping the two middle strings still
     * compiles because both are String.
     */
    public PhoneNumber(long contactId, String label, String number, String extension) {
        super();
        this.contactId = contactId;
        this.label = label;
        this.number = number;
        this.extension = extension;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("PhoneNumber [").append("id=").append(id).append(", contactId=")
                .append(contactId).append(", label=").append(label).append(", number=").append(number)
                .append(", extension=").append(extension).append("]").toString();
    }

}
