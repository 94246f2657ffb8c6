/*
 * Extends the plain database Contact with seven lists of its entries: phone numbers, email and IM
 * addresses, websites, postal addresses, notes and custom fields. Each list is a live reference:
 * getters hand out the stored list so callers add to it directly, and setters swap in the caller's
 * list. toContact goes the other way and keeps only the card fields, which ContactConversionTest
 * checks in both directions.
 */
package com.evleren.panel.lib.contact.database.model;

import com.evleren.panel.lib.contact.database.Address;
import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.CustomField;
import com.evleren.panel.lib.contact.database.EmailAddress;
import com.evleren.panel.lib.contact.database.ImAddress;
import com.evleren.panel.lib.contact.database.Note;
import com.evleren.panel.lib.contact.database.PhoneNumber;
import com.evleren.panel.lib.contact.database.Website;

import java.util.LinkedList;
import java.util.List;

/**
 * A contact with all of its entries. Every list starts empty.
 */
public class FullContact extends Contact {

    private static final long serialVersionUID = 1L;

    /**
     * Each list is created per instance, so two FullContacts never share an entry list until a
     * setter passes the same list to both.
     */
    private List<PhoneNumber> phoneNumbers = new LinkedList<>();
    private List<EmailAddress> emailAddresses = new LinkedList<>();
    private List<ImAddress> imAddresses = new LinkedList<>();
    private List<Website> websites = new LinkedList<>();
    private List<Address> addresses = new LinkedList<>();
    private List<Note> notes = new LinkedList<>();
    private List<CustomField> customFields = new LinkedList<>();

    public FullContact() {
        super();
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Stores the given reference as is; later changes through either handle show in both, and
     * passing null makes getPhoneNumbers return null.
     */
    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<EmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(List<EmailAddress> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public List<ImAddress> getImAddresses() {
        return imAddresses;
    }

    public void setImAddresses(List<ImAddress> imAddresses) {
        this.imAddresses = imAddresses;
    }

    public List<Website> getWebsites() {
        return websites;
    }

    public void setWebsites(List<Website> websites) {
        this.websites = websites;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    /**
     * Creates a plain {@link Contact} with this contact's own fields, without the entries.
     */
    public Contact toContact() {
        // Builds a fresh Contact rather than casting, so the result is not a FullContact and
        // carries no lists; a field added to Contact must also be copied here or it is lost.
        Contact result = new Contact();
        result.setId(getId());
        result.setDirectoryId(getDirectoryId());
        result.setName(getName());
        result.setCompany(getCompany());
        result.setJobTitle(getJobTitle());
        return result;
    }

    @Override
    public String toString() {
        // Puts Full before the parent's text, then appends each list, which prints its entries
        // through their own toString.
        return (new StringBuilder()).append("Full").append(super.toString()).append(" phoneNumbers=").append(phoneNumbers)
                .append(", emailAddresses=").append(emailAddresses).append(", imAddresses=").append(imAddresses)
                .append(", websites=").append(websites).append(", addresses=").append(addresses).append(", notes=")
                .append(notes).append(", customFields=").append(customFields).toString();
    }
}
