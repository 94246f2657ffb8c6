/*
 * Phonebook operations that remote clients call by name through PhonebookEndpointHandler, which
 * reacts after several of them by that name and reads their arguments by position. Renaming a
 * method or reordering its parameters therefore changes or breaks those notifications.
 */
package com.evleren.panel.server.core.contact.phonebook.database.impl;

import com.evleren.panel.lib.contact.ContactConstants;
import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.contact.database.model.FullContactDirectory;

import java.util.Optional;
import java.util.Set;

/**
 * Simple interface that represents
 * the phone book service available to clients
 *
 */
public interface PhonebookService {

    Set<ContactDirectory> allDirectories();

    Set<ContactDirectory> listDirectories(String ownerUuid);

    Set<ContactDirectory> listSharedDirectories(String userUuid);

    Set<ContactDirectory> listPublicDirectories(String userUuid);

    /**
     * The endpoint reads these three arguments by position to publish the directory as added to or
     * removed from the public channel.
     */
    boolean modifyDirPublicFlag(String ownerUuid, long directoryId, boolean isPublic);

    FullContactDirectory createDirectory(String ownerUuid, FullContactDirectory directory);

    /**
     * Also called by the endpoint when a new user appears and when an owner lists no directories.
     */
    FullContactDirectory createDefaultDirectory(String ownerUuid, FullContactDirectory directory);

    Optional<FullContactDirectory> deleteDirectory(String ownerUuid, long directoryId);

    Optional<FullContactDirectory> updateDirectory(String ownerUuid, long directoryId, FullContactDirectory update);

    Optional<FullContactDirectory> findFullDirectory(String ownerUuid, long directoryId);

    Optional<ContactDirectory> findDirectory(String ownerUuid, long directoryId);

    Optional<Set<Contact>> listContacts(String ownerUuid, long directoryId);

    Set<FullContact> searchAllContactsVisibleToUser(String ownerUuid, String query);///search all your contacts

    Optional<Set<Contact>> searchContacts(String ownerUuid, long directoryId, String query);

    Optional<FullContact> findContact(String ownerUuid, long directoryId, long contactId);

    /**
     * Directory id must stay the second parameter; the returned id is published as the new
     * contact's id.
     */
    long createContact(String ownerUuid, long directoryId, FullContact contact);

    /**
     * Directory id second and contact id third are read by position for the update event.
     */
    Optional<FullContact> updateContact(String ownerUuid, long directoryId, long contactId, FullContact update);

    void deleteContact(String ownerUuid, long directoryId, long contactId);
    
    //Deletes all zombie directories
    Set<FullContactDirectory> deleteAllZombieDirs();

    /**
     * Called with a removed user's configuration id when the propagation strategy is DELETE.
     */
    Set<FullContactDirectory> deleteDirectoriesOwnedBy(String userId);

    /**
     * Called with the strategy's assign-to user as the new owner when a user is removed under
     * ASSIGN.
     */
    Set<ContactDirectory> reAssignDirsToUser(String ownerToReassign, String newUser);

    int countZombieDirs();

    Set<ContactDirectory> assignZombieDirs(String userToAssign);

    /**
     * The endpoint reads this strategy on each user removal, so a change applies to the next
     * removal.
     */
    void setPropagationStrategy(ContactConstants.PropagationStrategy propagationStrategy);

    ContactConstants.PropagationStrategy getPropagationStrategy();

}
