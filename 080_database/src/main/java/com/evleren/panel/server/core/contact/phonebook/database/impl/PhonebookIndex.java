/*
 * Contract for the contact search index: add, update or remove entries, search within one
 * directory, and list every indexed contact id.
 */
package com.evleren.panel.server.core.contact.phonebook.database.impl;

import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.model.FullContact;

import java.util.List;
import java.util.Set;

public interface PhonebookIndex {

	Set<Long> findAllContactIndexIds();

	List<Contact> searchIndex(String query, long contactDirectoryId);

	void addToIndex(Set<FullContact> contacts);

	void removeFromIndex(Set<Long> contactIds);

	void updateIndex(Set<FullContact> contacts);

}
