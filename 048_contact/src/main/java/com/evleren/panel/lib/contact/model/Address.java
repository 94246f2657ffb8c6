/*
 * Observable postal address for a user's contact card: seven nullable strings, each setter
 * reporting its change through the PropertyChangeSupport that ModelObject supplies. Contact keeps
 * these in an indexed collection and looks them up by the id ModelObject provides, since this
 * class declares none.
 */
package com.evleren.panel.lib.contact.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class Address extends ModelObject {

    private static final long serialVersionUID = 1L;

    /**
     * All fields start null, as there are no initializers and the only constructor sets nothing.
     */
    private String street1;
    private String street2;
    private String city;
    private String region;
    private String postalCode;
    private String country;
    private String type;

    public Address() {
        super();
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        // The old value must be read before the assignment, or the event would carry the new value
        // twice and, for a non-null value, would not fire at all.
        String oldStreet1 = this.street1;
        this.street1 = street1;
        propertyChangeSupport.firePropertyChange("street1", oldStreet1, street1);
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldStreet2 = this.street2;
        this.street2 = street2;
        propertyChangeSupport.firePropertyChange("street2", oldStreet2, street2);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldCity = this.city;
        this.city = city;
        // Example: setCity("Lyon") on a null city fires null to Lyon; a second setCity("Lyon")
        // fires nothing, because java.beans skips equal non-null pairs; null to null still fires.
        propertyChangeSupport.firePropertyChange("city", oldCity, city);
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldRegion = this.region;
        this.region = region;
        propertyChangeSupport.firePropertyChange("region", oldRegion, region);
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldPostalCode = this.postalCode;
        this.postalCode = postalCode;
        propertyChangeSupport.firePropertyChange("postalCode", oldPostalCode, postalCode);
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldCountry = this.country;
        this.country = country;
        propertyChangeSupport.firePropertyChange("country", oldCountry, country);
    }

    public String getType() {
        return type;
    }

    /**
     * type is free text here, unlike IMAccount, which uses an enum.
     */
    public void setType(String type) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldType = this.type;
        this.type = type;
        propertyChangeSupport.firePropertyChange("type", oldType, type);
    }
}
