/*
 * Serializable email entry linked to a contact by contactId, with a label and an address. The
 * no-argument constructor leaves both strings empty. The three-argument constructor stores
 * whatever it is given, including null.
 */
package com.evleren.panel.lib.contact.database;

public class EmailAddress extends ContactExtendedBaseClass {

    private static final long serialVersionUID = 5798454603345637081L;

    private String label = "";
    private String eAddress = "";

    public EmailAddress() {
        super();
    }

    public EmailAddress(long contactId, String label, String eAddress) {
        super();
        this.contactId = contactId;
        this.label = label;
        this.eAddress = eAddress;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String geteAddress() {
        return eAddress;
    }

    public void seteAddress(String eAddress) {
        this.eAddress = eAddress;
    }

    @Override
    public String toString() {
        // Unlike ContactDirectory, this includes both the entry's own id and the contactId. An
        // unsaved default instance prints id=0 and contactId=0.
        return (new StringBuilder()).append("EmailAddress [").append("id=").append(id).append(", contactId=")
                .append(contactId).append(", label=").append(label).append(", eAddress=").append(eAddress)
                .append("]").toString();
    }

}
