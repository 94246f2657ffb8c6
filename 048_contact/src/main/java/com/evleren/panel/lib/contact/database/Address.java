/*
 * One address entry of a contact, with every text field starting as an empty string rather than
 * null. id and contactId, which toString reads, are inherited fields.
 */
package com.evleren.panel.lib.contact.database;

public class Address extends ContactExtendedBaseClass {

    private static final long serialVersionUID = 1L;

    /**
     * The empty-string defaults make a new Address print empty values rather than "null". The
     * setters do not check their argument, so null can still be stored.
     */
    private String label = "";
    private String address1 = "";
    private String address2 = "";
    private String city = "";
    private String state = "";
    private String country = "";
    private String postalCode = "";

    public Address() {
        super();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @Override
    public String toString() {
        // Lists the inherited id and contactId, then every field in declaration order. A new
        // Address prints as "Address [id=0, contactId=…, label=, address1=, …]" with empty text
        // values.
        return (new StringBuilder()).append("Address [").append("id=").append(id).append(", contactId=")
                .append(contactId).append(", label=").append(label).append(", address1=").append(address1)
                .append(", address2=").append(address2).append(", city=").append(city).append(", state=").append(state)
                .append(", country=").append(country).append(", postalCode=").append(postalCode).append("]").toString();
    }

}
