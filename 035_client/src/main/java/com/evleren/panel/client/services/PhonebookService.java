/*
 * Declares the phonebook operations the client UI can invoke: listing, creating, changing and
 * deleting contact directories, and finding, searching, creating, updating and deleting the
 * contacts in them. Users are named by UUID strings, directories and contacts by long ids. Every
 * call that targets a directory id takes the requesting user's UUID first. PhonebookMtlModule
 * fulfils each method by forwarding it to the core server.
 */
package com.evleren.panel.client.services;

import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.contact.database.model.FullContactDirectory;
import com.evleren.panel.lib.vaadin.module.UIModule;

import java.util.Optional;
import java.util.Set;

public interface PhonebookService extends UIModule {
	
	/**
	 * The only operation without a user argument.
	 */
	public Set<ContactDirectory> allDirectories();
	public Set<ContactDirectory> listDirectories(final String ownerUserUUID);
	public Set<ContactDirectory> listSharedDirectories(final String forUserUUID);
	public Set<ContactDirectory> listPublicDirectories(final String forUserUUID);
	
	public boolean modifyDirPublicFlag(final String requestingUserUUID, final long targetDirectoryId,
			final boolean newValue);
	
	/**
	 * Two overloads; the second adds the isUserDefault flag.
	 */
	public FullContactDirectory createDirectory(final String ownerUserUUID,
			final FullContactDirectory newDirectory);
	public FullContactDirectory createDirectory(final String ownerUserUUID,
			final FullContactDirectory newDirectory, boolean isUserDefault);
	
	public Optional<FullContactDirectory> deleteDirectory(final String requestingUserUUID,
			final long directoryId);
	public Optional<FullContactDirectory> updateDirectory(final String requestingUserUUID,
			final long directoryId, final FullContactDirectory newDirectory);
	
	/**
	 * findFullDirectory yields the FullContactDirectory model while findDirectory yields
	 * ContactDirectory, both for the same user and id pair.
	 */
	public Optional<FullContactDirectory> findFullDirectory(final String requestingUserUUID,
			final long directoryId);
	public Optional<ContactDirectory> findDirectory(final String requestingUserUUID,
			final long directoryId);
	public Optional<Set<Contact>> listContacts(final String requestingUserUUID,
			final long directoryId);
	
	/**
	 * Unlike searchContacts, not limited to one directory, and returns FullContact objects in a
	 * plain Set rather than an Optional.
	 */
	public Set<FullContact> searchAllContactsVisibleToUser(final String targetUserUUID,
			final String searchQuery);
	public Optional<Set<Contact>> searchContacts(final String requestingUserUUID,
			final long directoryId, final String searchQuery);
	public Optional<FullContact> findContact(final String requestingUserUUID,
			final long directoryId, final long contactId);
	
	public long createContact(final String requestingUserUUID,
			final long directoryId, final FullContact newContact);
	public Optional<FullContact> updateContact(final String requestingUserUUID, 
			final long directoryId, final long targetId, final FullContact newContact);
	/**
	 * Returns nothing, so a caller learns of failure only through an exception.
	 */
	public void deleteContact(final String requestingUserUUID,
			final long directoryId, final long contactId);
	
}
