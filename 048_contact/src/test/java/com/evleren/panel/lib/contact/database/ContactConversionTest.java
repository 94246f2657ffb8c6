/*
 * Round-trips a directory and a contact through their full forms and back, checking each copied
 * field and that the result is the plain class again. Entries added to the full form in between
 * must not disturb the copy.
 */
package com.evleren.panel.lib.contact.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.contact.database.model.FullContactDirectory;

import org.junit.Test;

/**
 * The phonebook service stores a directory or contact by converting between the plain record and
 * its full form; every field must survive both ways.
 */
public class ContactConversionTest {

    @Test
    public void directoryKeepsItsFieldsThroughBothConversions() {
        // The constructor takes name then owner id, matching how toContactDirectory rebuilds it.
        ContactDirectory directory = new ContactDirectory("Sales", "owner-1");
        directory.setId(7);
        directory.setPublicDirectory(true);
        directory.setWriteAccess(true);
        directory.setUserDefault(false);

        FullContactDirectory full = directory.toFullDirectory();
        // A grant is added to show that toContactDirectory ignores the permission set.
        full.getPermissions().add(new ContactDirectoryPermission(7, "user-2", true, false));
        ContactDirectory back = full.toContactDirectory();

        assertEquals(7, back.getId());
        assertEquals("Sales", back.getName());
        assertEquals("owner-1", back.getOwnerUUID());
        assertTrue(back.isPublicDirectory());
        assertTrue(back.isWriteAccess());
        assertFalse(back.isUserDefault());
        // Guards against returning the full object itself, which would pass every field check
        // above.
        assertFalse(back instanceof FullContactDirectory);
    }

    @Test
    public void contactKeepsItsFieldsThroughBothConversions() {
        Contact contact = new Contact();
        contact.setId(3);
        contact.setDirectoryId(7);
        contact.setName("Ann");
        contact.setCompany("ACME");
        contact.setJobTitle("CEO");

        FullContact full = contact.toFullContact();
        // toFullContact must start with empty entry lists, not null.
        assertTrue(full.getPhoneNumbers().isEmpty());
        // Entry arguments: contactId 3, label work, number 555, empty extension.
        full.getPhoneNumbers().add(new PhoneNumber(3, "work", "555", ""));
        Contact back = full.toContact();

        assertEquals(3, back.getId());
        assertEquals(7, back.getDirectoryId());
        assertEquals("Ann", back.getName());
        assertEquals("ACME", back.getCompany());
        assertEquals("CEO", back.getJobTitle());
        // Same guard as for the directory: the result must be a new plain Contact.
        assertFalse(back instanceof FullContact);
    }
}
