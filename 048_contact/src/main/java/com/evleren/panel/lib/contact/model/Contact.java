/*
 * Observable contact card with two name properties and five member collections. Name setters fire
 * property changes; each addX puts the element in its BaseIndexedCollection and then fires an ADD
 * collection event, and each removeX fires REMOVE only after an id lookup succeeds. Both event
 * kinds go through support objects that ModelObject supplies, so listeners see every change made
 * through these methods but none made directly on the collections the getters return.
 */
package com.evleren.panel.lib.contact.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * The contact card of a user, stored as the user's "com.evleren.panel.user.param.contact"
 * parameter. Each member collection fires ADD and REMOVE under its singular name; remove fires
 * only when an element with the same id is present.
 */
public class Contact extends ModelObject {

    private static final long serialVersionUID = 1L;

    private String firstName;
    private String lastName;

    /**
     * Final fields: each collection is created once per card and never replaced, so anyone holding
     * one keeps a valid handle; each is told its element class.
     */
    private final BaseIndexedCollection<PhoneNumber> phoneNumbers = new BaseIndexedCollection<PhoneNumber>(PhoneNumber.class);
    private final BaseIndexedCollection<EmailAddress> emailAddresses = new BaseIndexedCollection<EmailAddress>(EmailAddress.class);
    private final BaseIndexedCollection<Address> addresses = new BaseIndexedCollection<Address>(Address.class);
    private final BaseIndexedCollection<IMAccount> imAccounts = new BaseIndexedCollection<IMAccount>(IMAccount.class);
    private final BaseIndexedCollection<Note> notes = new BaseIndexedCollection<Note>(Note.class);

    public Contact() {
        super();
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Old value saved first, then assigned, then fired; setting an unchanged non-null name fires
     * nothing.
     */
    public void setFirstName(String firstName) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldFirstName = this.firstName;
        this.firstName = firstName;
        propertyChangeSupport.firePropertyChange("firstName", oldFirstName, firstName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldLastName = this.lastName;
        this.lastName = lastName;
        propertyChangeSupport.firePropertyChange("lastName", oldLastName, lastName);
    }

    /**
     * Returns the live collection; adding to it directly stores the element but fires no event.
     */
    public IndexedCollection<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void addPhoneNumber(PhoneNumber element) {
        phoneNumbers.add(element);
        // The event is fired after the add, so a listener that reads the collection already sees
        // the new element.
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "phoneNumber", element);
    }

    public void removePhoneNumber(PhoneNumber element) {
        // Looks the element up by its id, not by reference: an element with an unknown id fires
        // nothing. The event carries the value returned by remove, which is evaluated before the
        // event fires.
        if (phoneNumbers.containsIndex("id", element.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "phoneNumber", phoneNumbers.remove(element));
        }
    }

    public IndexedCollection<EmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    public void addEmailAddress(EmailAddress element) {
        emailAddresses.add(element);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "emailAddress", element);
    }

    public void removeEmailAddress(EmailAddress element) {
        if (emailAddresses.containsIndex("id", element.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "emailAddress", emailAddresses.remove(element));
        }
    }

    public IndexedCollection<Address> getAddresses() {
        return addresses;
    }

    public void addAddress(Address element) {
        addresses.add(element);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "address", element);
    }

    public void removeAddress(Address element) {
        if (addresses.containsIndex("id", element.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "address", addresses.remove(element));
        }
    }

    public IndexedCollection<IMAccount> getImAccounts() {
        return imAccounts;
    }

    public void addImAccount(IMAccount element) {
        imAccounts.add(element);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "imAccount", element);
    }

    public void removeImAccount(IMAccount element) {
        if (imAccounts.containsIndex("id", element.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "imAccount", imAccounts.remove(element));
        }
    }

    public IndexedCollection<Note> getNotes() {
        return notes;
    }

    public void addNote(Note element) {
        // UserContactWrapper copies a card by calling these add methods, so each copied entry
        // fires its own ADD event.
        notes.add(element);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "note", element);
    }

    public void removeNote(Note element) {
        if (notes.containsIndex("id", element.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "note", notes.remove(element));
        }
    }

    @Override
    public Contact copy() {
        // Narrows the inherited copy to Contact so callers need no cast; the cast relies on the
        // superclass copy keeping the runtime class.
        return (Contact) super.copy();
    }

    @Override
    public String toString() {
        // Prints only the two names; the collections are left out.
        return "Contact [firstName=" + firstName + ", lastName=" + lastName + "]";
    }
}
