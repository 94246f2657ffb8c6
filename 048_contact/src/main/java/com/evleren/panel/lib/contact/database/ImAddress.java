/*
 * Serializable instant-messaging entry linked to a contact by contactId, with a label and an
 * address. The no-argument constructor starts both strings empty, while the three-argument
 * constructor stores its arguments as given, including null.
 */
package com.evleren.panel.lib.contact.database;

public class ImAddress extends ContactExtendedBaseClass {

    private static final long serialVersionUID = -6717356404946350033L;

    private String label = "";
    private String imAddress = "";

    public ImAddress() {
        super();
    }

    public ImAddress(long contactId, String label, String imAddress) {
        super();
        this.contactId = contactId;
        this.label = label;
        this.imAddress = imAddress;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getImAddress() {
        return imAddress;
    }

    public void setImAddress(String imAddress) {
        this.imAddress = imAddress;
    }

    @Override
    public String toString() {
        // Prints the entry id, contactId, label and address. For a fresh default instance this
        // gives "ImAddress [id=0, contactId=0, label=, imAddress=]".
        return (new StringBuilder()).append("ImAddress [").append("id=").append(id).append(", contactId=")
                .append(contactId).append(", label=").append(label).append(", imAddress=").append(imAddress)
                .append("]").toString();
    }

}
