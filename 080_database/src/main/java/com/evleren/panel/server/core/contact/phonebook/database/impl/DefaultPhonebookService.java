/*
 * Stores contact directories, contacts and the phonebook settings through MyBatis mapper sessions,
 * and keeps a separate search index in step with what is stored. Each public method opens its own
 * `ContactMapper` session in try-with-resources. Writes run inside `session.transaction`, and
 * access checks query read or write rights before any change. An `IOException` from the session
 * becomes a `PhonebookException` through `handleUnexpectedError`. Contact child rows such as phone
 * numbers and notes are updated one by one, inserted if the update touches no row, and the rows
 * left unmentioned are then deleted. Stale directories are found by comparing stored owners
 * against the owner set from `directoryOwnerProvider`.
 */
package com.evleren.panel.server.core.contact.phonebook.database.impl;

import com.google.common.collect.Sets;
import com.evleren.panel.lib.contact.ContactConstants;
import com.evleren.panel.lib.contact.database.Address;
import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.ContactBaseClass;
import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.ContactDirectoryPermission;
import com.evleren.panel.lib.contact.database.CustomField;
import com.evleren.panel.lib.contact.database.EmailAddress;
import com.evleren.panel.lib.contact.database.ImAddress;
import com.evleren.panel.lib.contact.database.Note;
import com.evleren.panel.lib.contact.database.PhoneNumber;
import com.evleren.panel.lib.contact.database.Website;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.contact.database.model.FullContactDirectory;
import com.evleren.panel.lib.contact.exception.PhonebookException;
import com.evleren.panel.server.core.database.MybatisDatabaseService;
import com.evleren.panel.server.core.database.impl.MapperSession;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works with three collaborators: the database service that hands out mapper sessions, the search
 * index that mirrors contacts for `searchContacts`, and the owner provider that supplies the set
 * of owners still present, which the zombie-directory methods compare against.
 */
public class DefaultPhonebookService implements PhonebookService {

  /**
   * Both setting keys come from the enum's binary class name, for example
   * "com.evleren.panel.lib.contact.ContactConstants$StrategyType" and the same with
   * ".AssignUUID" appended. Renaming or moving StrategyType changes the keys and leaves stored
   * settings unread.
   */
  private static final String PROP_STRATEGY_SETTING_KEY = ContactConstants.StrategyType.class.getName();
  private static final String PROP_STRATEGY_ASSIGN_UUID_KEY = ContactConstants.StrategyType.class.getName() + ".AssignUUID";
  private final static Logger LOGGER = LoggerFactory.getLogger(DefaultPhonebookService.class);
  private final MybatisDatabaseService databaseService;
  /**
   * Search index kept alongside the database. Contact create, update and delete refresh it once
   * their transaction has returned. `deleteDirectory` refreshes it from inside its transaction,
   * and `synxIndex` rebuilds the difference.
   */
  private final PhonebookIndex indexingService;
  /**
   * Supplies the set of owner UUIDs still present. The zombie-directory methods pass this set to
   * the mapper on every call.
   */
  private final DirectoryOwnerProvider directoryOwnerProvider;

  public DefaultPhonebookService(MybatisDatabaseService databaseService, PhonebookIndex indexingService, DirectoryOwnerProvider directoryOwnerProvider) {
    this.databaseService = databaseService;
    this.indexingService = indexingService;
    this.directoryOwnerProvider = directoryOwnerProvider;
  }


  /**
   * Reconciles the index with the database. Ids stored but not indexed are loaded in full and
   * added, and ids indexed but not stored are removed. For example, stored {1,2,3} and indexed
   * {2,3,4} adds contact 1 and removes 4. An `IOException` is only logged here, never rethrown, so
   * callers cannot tell whether the sync ran.
   */
  public void synxIndex() {
    LOGGER.info("Synchronizing index with database...");
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      Set<Long> allPresistedIds = new HashSet<>(session.mapper().selectContactIds());
      Set<Long> allIndexedIds = indexingService.findAllContactIndexIds();
      //Index contacts not already in index
      Set<Long> toBeIndexedIds = allPresistedIds.stream().filter(contactId -> !allIndexedIds.contains(contactId)).collect(Collectors.toSet());
      // Each contact missing from the index is expanded with all its child lists through the same
      // open session before being added.
      Set<FullContact> toBeIndexed = session.mapper().selectContactsById(toBeIndexedIds).stream()
          .map(contact -> loadFullContact(contact, session.mapper())).collect(Collectors.toSet());
      indexingService.addToIndex(toBeIndexed);
      //Remove contacts from index not in database
      allIndexedIds.removeAll(allPresistedIds);
      indexingService.removeFromIndex(allIndexedIds);

    } catch (IOException ex) {
      LOGGER.error("Failed to synchronize index: Error communication with database", ex);
    }
  }

  /**
   * Reads a contact from the database, expanding with all of its properties.
   *
   * @param source The conact to be read
   * @param m A session to the database
   * @return The full contact object
   */
  private FullContact loadFullContact(final Contact source, final ContactMapper m) {
    // A null contact maps to null rather than an empty `FullContact`.
    if (source == null) {
      return null;
    }
    final long contactId = source.getId();
    final FullContact result = new FullContact();
    result.setId(contactId);
    result.setName(source.getName());
    result.setCompany(source.getCompany());
    result.setJobTitle(source.getJobTitle());
    result.setDirectoryId(source.getDirectoryId());
    // Every child list falls back to a new empty list when the mapper yields null. Callers and the
    // index therefore always receive non-null lists.
    result.setImAddresses(Optional.ofNullable(m.selectImAddresses(contactId)).orElse(new LinkedList<>()));
    result.setPhoneNumbers(Optional.ofNullable(m.selectPhoneNumbers(contactId)).orElse(new LinkedList<>()));
    result.setWebsites(Optional.ofNullable(m.selectWebsites(contactId)).orElse(new LinkedList<>()));
    result.setAddresses(Optional.ofNullable(m.selectAddresses(contactId)).orElse(new LinkedList<>()));
    result.setNotes(Optional.ofNullable(m.selectNotes(contactId)).orElse(new LinkedList<>()));
    result.setCustomFields(Optional.ofNullable(m.selectCustomFields(contactId)).orElse(new LinkedList<>()));
    result.setEmailAddresses(Optional.ofNullable(m.selectEmailAddresses(contactId)).orElse(new LinkedList<>()));
    return result;
  }

  @Override
  public Set<ContactDirectory> allDirectories() {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.mapper().selectContactDirectories();
    } catch (IOException ex) {
      // `handleUnexpectedError` returns the exception instead of throwing it, so the `throw` here
      // ends the method on every path. The same pattern appears in every catch below.
      throw handleUnexpectedError("allDirectories", ex);
    }
  }

  @Override
  public Set<ContactDirectory> listDirectories(String forUserUUID) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.mapper().selectDirectoriesByOwner(forUserUUID);
    } catch (IOException ex) {
      throw handleUnexpectedError("listDirectories", ex);
    }
  }

  @Override
  public Set<ContactDirectory> listSharedDirectories(String forUserUUID) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.mapper().selectSharedDirectories(forUserUUID);
    } catch (IOException ex) {
      throw handleUnexpectedError("listSharedDirectories", ex);
    }
  }

  @Override
  public Set<ContactDirectory> listPublicDirectories(final String forUserUUID) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.mapper().selectPublicDirectories(forUserUUID);
    } catch (IOException ex) {
      throw handleUnexpectedError("listPublicDirectories", ex);
    }
  }

  @Override
  public boolean modifyDirPublicFlag(final String requestingUserUUID, final long targetDirectoryId, final boolean newValue) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.transaction((ContactMapper mapper) -> {
        final ContactDirectory targetDir = mapper.selectContactDirectory(targetDirectoryId, requestingUserUUID);
        if (targetDir != null) {
          checkWriteAccess(requestingUserUUID, targetDirectoryId, session);
          targetDir.setPublicDirectory(newValue);
          mapper.updateContactDirectory(targetDir);
          //Deleted all user permission since public bool is set to true
          if (newValue) {
            // Passing an empty keep set asks the mapper to delete every permission of the
            // directory. This is the same call `updatePermissions` uses with the ids to keep.
            mapper.deletePermissionsForDirectory(targetDirectoryId, Collections.emptySet());
          }
          return true;
        }
        return false;
      });
    } catch (IOException ex) {
      // The error label reads "makeDirectoryPrivate" even though both flag values pass through
      // this method.
      throw handleUnexpectedError("makeDirectoryPrivate", ex);
    }
  }

  @Override
  public FullContactDirectory createDirectory(String ownerUserUUID, FullContactDirectory newDirectory) {
    return createDirInternal(ownerUserUUID, newDirectory, false);
  }

  @Override
  public FullContactDirectory createDefaultDirectory(String ownerUserUUID, FullContactDirectory newDirectory) {
    return createDirInternal(ownerUserUUID, newDirectory, true);
  }

  /**
   * Shared by the normal and default creators, which differ only in `isDefault`. The caller's
   * `newDirectory` object is changed in place and returned, with the new id, the owner and only
   * the permissions that were really inserted.
   */
  private FullContactDirectory createDirInternal(String ownerUserUUID, FullContactDirectory newDirectory, boolean isDefault) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.transaction((ContactMapper mapper) -> {
        final ContactDirectory record = newDirectory.toContactDirectory();
        record.setOwnerUUID(ownerUserUUID);
        record.setUserDefault(isDefault);
        // `record.getId()` is read right after this insert, so the id of the new row must be
        // available on `record` once the insert returns.
        mapper.insertContactDirectory(record);
        Set<ContactDirectoryPermission> permissions = new HashSet<>();
        newDirectory.getPermissions().forEach(permission -> {
          //Cant share permission to owner
          if (!Objects.equals(permission.getUserId(), ownerUserUUID)) {
            permission.setDirectoryId(record.getId());
            mapper.insertPermissionForDirectory(permission);
            permissions.add(permission);
          }
        });
        newDirectory.setPermissions(permissions);
        newDirectory.setId(record.getId());
        newDirectory.setOwnerUUID(ownerUserUUID);
        newDirectory.setUserDefault(isDefault);
        return newDirectory;
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("createDirectory", ex);
    }
  }

  @Override
  public Optional<FullContactDirectory> deleteDirectory(String requestingUserUUID, long directoryId) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.transaction((ContactMapper mapper) -> {
        // `findFullDirectory` opens a second session and already runs a write-access check. A user
        // without write rights therefore fails there before reaching the check below.
        final Optional<FullContactDirectory> targetDir = findFullDirectory(requestingUserUUID, directoryId);
        if (targetDir.isPresent()) {
          // A user's default directory can never be deleted this way. The request is refused with
          // a `PhonebookException` before any access check or delete.
          if (targetDir.get().isUserDefault()) {
            throw new PhonebookException("Cannot delete the default directory of a user");
          }
          checkWriteAccess(requestingUserUUID, directoryId, session);
          //Before deleting directory cascade deleted contacts need to be removed from index
          Set<Long> idsCascaded = mapper.selectContactsByDirectory(directoryId).stream().map(c -> c.getId()).collect(Collectors.toSet());
          //Note: database delete cascades on contacts and means that contact properties dont need manual delete
          session.mapper().deleteContactDirectory(directoryId);
          // The index removal happens inside the transaction lambda, right after the database
          // delete.
          indexingService.removeFromIndex(idsCascaded);
        }
        return targetDir;
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("deleteDirectory", ex);
    }
  }

  @Override
  public Optional<FullContactDirectory> updateDirectory(String requestingUserUUID, long directoryId, FullContactDirectory newDirectory) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.transaction((ContactMapper mapper) -> {
        final Optional<ContactDirectory> target = Optional.ofNullable(session.mapper().selectContactDirectory(directoryId, requestingUserUUID));
        return target.map(dir -> {
          checkWriteAccess(requestingUserUUID, directoryId, session);
          FullContactDirectory result = dir.toFullDirectory();
          result.setPermissions(newDirectory.getPermissions());
          result.setName(newDirectory.getName());
          mapper.updateContactDirectory(result.toContactDirectory());
          // Incoming permissions are upserted, and any stored permission whose id is not among
          // them is deleted.
          updatePermissions(directoryId, result.getPermissions(), mapper);
          return result;
        });
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("updateDirectory", ex);
    }
  }

  @Override
  public Optional<FullContactDirectory> findFullDirectory(String requestingUserUUID, long directoryId) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      final Optional<ContactDirectory> target = Optional.ofNullable(session.mapper().selectContactDirectory(directoryId, requestingUserUUID));
      return target.map(dir -> {
        checkWriteAccess(requestingUserUUID, directoryId, session);
        FullContactDirectory result = dir.toFullDirectory();
        result.setPermissions(session.mapper().selectPermissionsInDir(directoryId));
        return result;
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("findDirectory", ex);
    }
  }

  @Override
  public Optional<ContactDirectory> findDirectory(String requestingUserUUID, long directoryId) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return Optional.ofNullable(session.mapper().selectContactDirectory(directoryId, requestingUserUUID));
    } catch (IOException ex) {
      throw handleUnexpectedError("findDirectory", ex);
    }
  }

  @Override
  public Optional<Set<Contact>> listContacts(String requestingUser, long directoryId) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      final Optional<ContactDirectory> result = Optional.ofNullable(session.mapper().selectContactDirectory(directoryId, requestingUser));
      return result.map(dir -> {
        checkReadAccess(requestingUser, directoryId, session);
        return new HashSet<>(session.mapper().selectContactsByDirectory(directoryId));
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("listContacts", ex);
    }
  }

  @Override
  public Set<FullContact> searchAllContactsVisibleToUser(String targetUserUUID, String searchQuery) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      // The query is wrapped in % on both sides for a substring match, so "ann" becomes "%ann%".
      // Only phone numbers are loaded onto each result; the other child lists are left as
      // `toFullContact` sets them.
      return session.mapper().selectAllContactsForUser(targetUserUUID, '%' + searchQuery + '%').stream().map(c -> {
        FullContact r = c.toFullContact();
        r.setPhoneNumbers(session.mapper().selectPhoneNumbers(r.getId()));
        return r;
      }).collect(Collectors.toSet());
    } catch (IOException ex) {
      throw handleUnexpectedError("listAllContactsVisibleToUser", ex);
    }
  }

  @Override
  public Optional<Set<Contact>> searchContacts(String requestingUser, long directoryId, String searchQuery) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      final Optional<ContactDirectory> result = Optional.ofNullable(session.mapper().selectContactDirectory(directoryId, requestingUser));
      return result.map(dir -> {
        checkReadAccess(requestingUser, directoryId, session);
        // Matches come from the index, scoped to this directory. Each hit is then reread from the
        // database by id, so the returned data reflects stored values rather than indexed ones.
        return indexingService.searchIndex(searchQuery, directoryId)
            .stream().map(c -> session.mapper().selectContact(c.getId())).collect(Collectors.toSet());
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("searchContacts", ex);
    }
  }


  @Override
  public Optional<FullContact> findContact(String requestingUser, long directoryId, long contactId) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      // The lookup requires the contact to belong to the given directory. A contact id from
      // another directory yields an empty Optional before any read check runs.
      Optional<Contact> result = Optional.ofNullable(session.mapper().selectContactInDir(directoryId, contactId));
      return result.map(contact -> {
        checkReadAccess(requestingUser, directoryId, session);
        return loadFullContact(contact, session.mapper());
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("findContact", ex);
    }
  }

  @Override
  public long createContact(final String requestingUser, final long directoryId, final FullContact newContact) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      final long result = session.transaction((ContactMapper mapper) -> {
        //Check if directory exists
        if (mapper.selectContactDirectory(directoryId, requestingUser) == null) {
          throw new PhonebookException.PhonebookNotFoundException("Cannot create Contact with in dir: " + directoryId + " the directory does not exist");
        }
        checkWriteAccess(requestingUser, directoryId, session);
        // The directory is set on `newContact` before conversion, so the inserted row belongs to
        // the target directory whatever the caller supplied.
        newContact.setDirectoryId(directoryId);
        final Contact contact = newContact.toContact();
        mapper.insertContact(contact);
        // The generated id is copied back onto `newContact` and stamped on every child before its
        // insert. The same object is later added to the index with that id.
        final long id = contact.getId();
        newContact.setId(id);
        newContact.getCustomFields().forEach(field -> {
          field.setContactId(id);
          mapper.insertCustomField(field);
        });
        newContact.getNotes().forEach(note -> {
          note.setContactId(id);
          mapper.insertNote(note);
        });
        newContact.getEmailAddresses().forEach(email -> {
          email.setContactId(id);
          mapper.insertEmailAddress(email);
        });
        newContact.getImAddresses().forEach(im -> {
          im.setContactId(id);
          mapper.insertImAddress(im);
        });
        newContact.getPhoneNumbers().forEach(number -> {
          number.setContactId(id);
          mapper.insertPhoneNumber(number);
        });
        newContact.getWebsites().forEach(site -> {
          site.setContactId(id);
          mapper.insertWebsite(site);
        });
        newContact.getAddresses().forEach(address -> {
          address.setContactId(id);
          mapper.insertAddress(address);
        });
        return contact.getId();
      });
      // Indexing runs only after the transaction lambda has returned, so a failure inside it
      // leaves the index untouched.
      indexingService.addToIndex(Sets.newHashSet(newContact));
      return result;
    } catch (IOException ex) {
      // Unlike the other methods, this catch logs and builds its own `PhonebookException` instead
      // of using `handleUnexpectedError`.
      LOGGER.error("Error communicationing with database", ex);
      throw new PhonebookException("Failed to create Contact in database");
    }
  }

  @Override
  public Optional<FullContact> updateContact(final String requestingUser, final long directoryId, final long targetId, final FullContact updated) {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      // Each child list is synchronised by update-or-insert followed by deleting the rows not
      // listed. A child type sent as an empty list therefore removes all of that type for the
      // contact.
      final Optional<FullContact> result = session.transaction((ContactMapper mapper) -> {
        final Optional<Contact> target = Optional.ofNullable(mapper.selectContactInDir(directoryId, targetId));
        return target.map(contact -> {
          checkWriteAccess(requestingUser, directoryId, session);
          mapper.updateContactInDir(targetId, directoryId, updated.toContact());
          updateCustomFields(targetId, updated.getCustomFields(), mapper);
          updateNotes(targetId, updated.getNotes(), mapper);
          updateEmail(targetId, updated.getEmailAddresses(), mapper);
          updateIm(targetId, updated.getImAddresses(), mapper);
          updatePhoneNumbers(targetId, updated.getPhoneNumbers(), mapper);
          updateWebsites(targetId, updated.getWebsites(), mapper);
          updateAddresses(targetId, updated.getAddresses(), mapper);
          // Returns the caller's `updated` object rather than reloading the contact, so the result
          // and the index entry reflect exactly what was sent.
          return updated;
        });
      });
      // The index changes only when the contact was found in the directory; an empty result leaves
      // it as it was.
      if (result.isPresent()) {
        indexingService.updateIndex(Sets.newHashSet(updated));
      }
      return result;
    } catch (IOException ex) {
      throw handleUnexpectedError("updateContact", ex);
    }
  }


  @Override
  public void deleteContact(final String requestingUser, final long directoryId, final long contactId) throws PhonebookException.PhonebookSecurityException {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      final int result = session.transaction((ContactMapper mapper) -> {
        // Write access is checked before the delete, so a missing contact in a directory the user
        // cannot write raises a security error rather than a not-found error.
        checkWriteAccess(requestingUser, directoryId, session);
        return mapper.deleteContactInDir(directoryId, contactId);
      });
      // Any count other than exactly one row is reported as not found, and in that case the index
      // is left untouched.
      if (result != 1) {
        throw new PhonebookException.PhonebookNotFoundException("Cannot Delete Contact with id: " + contactId + " in dir: " + directoryId + " it does not exist");
      }
      indexingService.removeFromIndex(Sets.newHashSet(contactId));
    } catch (IOException ex) {
      throw handleUnexpectedError("deleteContact", ex);
    }
  }

  @Override
  public Set<FullContactDirectory> deleteAllZombieDirs() {
    LOGGER.info("DELETING zombie ContactDirectories");
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      final Set<String> ownersInSystem = directoryOwnerProvider.findAllOwners();
      return session.transaction((ContactMapper mapper) -> {
        //Select all of the zombie dirs
        Set<FullContactDirectory> zombieDirs = mapper.selectZombieDirs(ownersInSystem).stream().map(dir -> {
          FullContactDirectory result = dir.toFullDirectory();
          result.setPermissions(mapper.selectPermissionsInDir(dir.getId()));
          return result;
        }).collect(Collectors.toSet());
        //Delete them
        mapper.deleteZombieDirs(ownersInSystem);
        return zombieDirs;
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("deleteZombieDirs", ex);
    }
  }

  @Override
  public Set<FullContactDirectory> deleteDirectoriesOwnedBy(String ownerUserUUID) {
    // A null or empty owner is refused before any session is opened.
    if (ownerUserUUID == null || ownerUserUUID.isEmpty()) {
      throw new IllegalArgumentException("String fromUserUUID cannot be empty nor null");
    }
    LOGGER.info("DELETING zombie ContactDirectories for user: " + ownerUserUUID);
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      //Select all of the zombie dirs
      return session.transaction(mapper -> {
        // Directories and their permissions are snapshotted before `deleteContactDirectoryForUser`
        // removes them, so the returned set describes the deleted state.
        Set<FullContactDirectory> zombieDirs = mapper.selectContactDirectoriesForUser(ownerUserUUID).stream().map(dir -> {
          FullContactDirectory result = dir.toFullDirectory();
          result.setPermissions(mapper.selectPermissionsInDir(dir.getId()));
          return result;
        }).collect(Collectors.toSet());
        mapper.deleteContactDirectoryForUser(ownerUserUUID);
        return zombieDirs;
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("deleteDirectoriesOwnedBy", ex);
    }
  }

  @Override
  public Set<ContactDirectory> reAssignDirsToUser(final String fromUserUUID, final String toUserUUID) {
    if (fromUserUUID == null || fromUserUUID.isEmpty()) {
      throw new IllegalArgumentException("String fromUserUUID cannot be empty nor null");
    }
    if (toUserUUID == null || toUserUUID.isEmpty()) {
      throw new IllegalArgumentException("String toUserUUID cannot be empty nor null");
    }
    LOGGER.info("RE-ASSIGNING ContactDirectories from: " + fromUserUUID + "  to user: " + toUserUUID);
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.transaction(mapper -> {
        //Select all of the zombie dirs
        Set<ContactDirectory> zombieDirs = mapper.selectContactDirectoriesForUser(fromUserUUID);
        //Update their owner 
        int affected = mapper.updateDirectoriesOwner(fromUserUUID, toUserUUID);
        if (affected > 0) {
          zombieDirs.forEach(zombie -> {
            zombie.setOwnerUUID(toUserUUID);
            mapper.selectPermissionsInDir(zombie.getId()).forEach(permission -> {
              //Cant Share with owner, permission is deleted
              if (permission.getUserId().equals(toUserUUID)) {
                mapper.deletePermissions(permission.getId());
              }
            });
          });
        }
        return zombieDirs;
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("reAssignDirsToUser", ex);
    }
  }

  @Override
  public Set<ContactDirectory> assignZombieDirs(String toUserUUID) {
    if (toUserUUID == null || toUserUUID.isEmpty()) {
      throw new IllegalArgumentException("String toUserUUID cannot be empty nor null");
    }
    LOGGER.info("ASSIGNING zombie ContactDirectories to user: " + toUserUUID);
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      final Set<String> ownersInSystem = directoryOwnerProvider.findAllOwners();
      return session.transaction(mapper -> {
        //Select all of the zombie dirs
        Set<ContactDirectory> zombieDirs = mapper.selectZombieDirs(ownersInSystem);
        //Update their owner 
        int affected = mapper.updateZombieDirs(ownersInSystem, toUserUUID);
        if (affected > 0) {
          zombieDirs.forEach(zombie -> {
            zombie.setOwnerUUID(toUserUUID);
            mapper.selectPermissionsInDir(zombie.getId()).forEach(permission -> {
              //Cant Share with owner, permission is deleted
              if (permission.getUserId().equals(toUserUUID)) {
                mapper.deletePermissions(permission.getId());
              }
            });
          });
        }
        return zombieDirs;
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("assignZombieDirs", ex);
    }
  }

  @Override
  public int countZombieDirs() {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      final Set<String> ownersInSystem = directoryOwnerProvider.findAllOwners();
      return session.mapper().countZombieDirs(ownersInSystem);
    } catch (IOException ex) {
      throw handleUnexpectedError("countZombieDirs", ex);
    }
  }

  @Override
  public void setPropagationStrategy(ContactConstants.PropagationStrategy propStrat) {
    if (propStrat == null) {
      throw new IllegalArgumentException("PropagationStrategy propStat cannot be null");
    }
    LOGGER.debug("Setting PropagationStrategy");
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      final boolean success = session.transaction(mapper -> {
        // The stored text must match what `StrategyType.valueOf` accepts in
        // `getPropagationStrategy`, or later reads will fail.
        int result = mapper.updateSetting(PROP_STRATEGY_SETTING_KEY, propStrat.getStrategyType().toString());
        if (result < 1) {
          result = mapper.insertSetting(PROP_STRATEGY_SETTING_KEY, propStrat.getStrategyType().toString());
          LOGGER.info("Setting " + PROP_STRATEGY_SETTING_KEY + " has been created with value: " + propStrat.getStrategyType().toString());
        } else {
          LOGGER.info("PropagationStrategy has been changed to: " + propStrat.getStrategyType().toString());
        }
        if (propStrat.getStrategyType() == ContactConstants.StrategyType.ASSIGN) {
          LOGGER.trace("Updating PropagationStrategy, new value is ASSING. updating assign-to-userUUID");
          result = mapper.updateSetting(PROP_STRATEGY_ASSIGN_UUID_KEY, propStrat.getAssignToUserUUID());
          if (result < 1) {
            result = mapper.insertSetting(PROP_STRATEGY_ASSIGN_UUID_KEY, propStrat.getAssignToUserUUID());
            LOGGER.info("Setting " + PROP_STRATEGY_ASSIGN_UUID_KEY + " has been created with value: " + propStrat.getAssignToUserUUID());
          }
        }
        // `result` holds the count of the last write, which for `ASSIGN` is the UUID write. The
        // outcome only controls the debug log line below.
        if (result > 0) {
          return true;
        }
        return false;
      });
      if (success) {
        LOGGER.debug("PropagationStrategy sucesfully updated");
      }
    } catch (IOException ex) {
      throw handleUnexpectedError("setPropagationStrategy", ex);
    }
  }

  @Override
  public ContactConstants.PropagationStrategy getPropagationStrategy() {
    try (MapperSession<ContactMapper> session = databaseService.session(ContactMapper.class)) {
      return session.transaction(mapper -> {
        // A missing setting falls back to `NOTHING`. A stored value that is not a constant name
        // makes `valueOf` throw `IllegalArgumentException`.
        final String strategyValue = mapper.selectSetting(PROP_STRATEGY_SETTING_KEY);
        final ContactConstants.StrategyType type = strategyValue == null ? ContactConstants.StrategyType.NOTHING : ContactConstants.StrategyType.valueOf(strategyValue);
        // For `ASSIGN`, the strategy is built from the stored target UUID alone.
        return (type == ContactConstants.StrategyType.ASSIGN) ? new ContactConstants.PropagationStrategy(mapper.selectSetting(PROP_STRATEGY_ASSIGN_UUID_KEY))
            : new ContactConstants.PropagationStrategy(type);
      });
    } catch (IOException ex) {
      throw handleUnexpectedError("getPropagationStrategy", ex);
    }
  }

  /*
    Utility code for updating child tables when the parent table is updated
    When a parent record is updated the child records are not forwarded.
    Instead first an attemt is made to update each child and if it fails the record is inserted.
    After all of the children have been updated (or inserted) if they have not been updated their id will not be referenced so they should be deleted
    from the DB
   */
  private void updatePermissions(long directoryId, Set<ContactDirectoryPermission> permissions, ContactMapper m) {
    // Collects the ids to keep. An existing permission keeps its id after a successful update, and
    // a new one contributes the id read after its insert. For example, stored {5,6} with incoming
    // [5, new] updates 5, inserts the new permission as, say, 7, and then deletes everything
    // outside {5,7}, which removes 6.
    Set<Long> updatedPermission = new HashSet<>();
    permissions.forEach(permission -> {
      long id = permission.getId();
      // Any update count other than exactly one, including zero for a permission with no stored
      // row, is treated as new and inserted.
      if (m.updatePermission(permission) != 1) {
        permission.setDirectoryId(directoryId);
        m.insertPermissionForDirectory(permission);
        id = permission.getId();
      }
      updatedPermission.add(id);
    });
    //Delete all other permissions
    m.deletePermissionsForDirectory(directoryId, updatedPermission);
  }

  /**
   * Incoming addresses are updated by their own id, and any address that matches no row is
   * inserted for this contact.
   */
  private void updateAddresses(long targetId, List<Address> updated, ContactMapper m) {
    updated.forEach(address -> {
      if (m.updateAddress(address) != 1) {
        address.setContactId(targetId);
        m.insertAddress(address);
      }
    });
    //Delete all other Address for contact
    List<Long> ids = updated.stream().map(ContactBaseClass::getId).collect(Collectors.toList());
    m.deleteAddressForContact(targetId, ids);
  }

  /**
   * Website sync: update by id, insert on anything but exactly one updated row, then delete the
   * contact's other websites.
   */
  private void updateWebsites(long targetId, List<Website> updated, ContactMapper m) {
    updated.forEach(site -> {
      if (m.updateWebsite(site) != 1) {
        site.setContactId(targetId);
        m.insertWebsite(site);
      }
    });
    //Delete all other Addresswebsites for contact
    List<Long> ids = updated.stream().map(ContactBaseClass::getId).collect(Collectors.toList());
    m.deleteWebsiteForContact(targetId, ids);
  }

  /**
   * Phone number sync, using the same update-then-insert steps and the keep list of ids gathered
   * after the inserts.
   */
  private void updatePhoneNumbers(long targetId, List<PhoneNumber> updated, ContactMapper m) {
    updated.forEach(number -> {
      if (m.updatePhoneNumber(number) != 1) {
        number.setContactId(targetId);
        m.insertPhoneNumber(number);
      }
    });
    //Delete all other Phonenumbers for contact
    List<Long> ids = updated.stream().map(ContactBaseClass::getId).collect(Collectors.toList());
    m.deletePhonenumberForContact(targetId, ids);
  }

  /**
   * IM address sync: each entry is updated or inserted, and IM rows of this contact not in the
   * list are deleted.
   */
  private void updateIm(long targetId, List<ImAddress> updated, ContactMapper m) {
    updated.forEach(im -> {
      if (m.updateImAddress(im) != 1) {
        im.setContactId(targetId);
        m.insertImAddress(im);
      }
    });
    //Delete all other Addressims for contact
    List<Long> ids = updated.stream().map(ContactBaseClass::getId).collect(Collectors.toList());
    m.deleteImForContact(targetId, ids);
  }

  /**
   * Email sync: an update count other than one means insert with this contact's id, and unlisted
   * emails of the contact are deleted.
   */
  private void updateEmail(long targetId, List<EmailAddress> updated, ContactMapper m) {
    updated.forEach(email -> {
      if (m.updateEmailAddress(email) != 1) {
        email.setContactId(targetId);
        m.insertEmailAddress(email);
      }
    });
    //Delete all other EmailAddresss for contact
    List<Long> ids = updated.stream().map(ContactBaseClass::getId).collect(Collectors.toList());
    m.deleteEmailForContact(targetId, ids);
  }

  /**
   * Note sync, following the same order: upsert every note first, then delete by the collected
   * ids.
   */
  private void updateNotes(long targetId, List<Note> updated, ContactMapper m) {
    updated.forEach(note -> {
      if (m.updateNote(note) != 1) {
        note.setContactId(targetId);
        m.insertNote(note);
      }
    });
    //Delete all other Notes for contact
    List<Long> ids = updated.stream().map(ContactBaseClass::getId).collect(Collectors.toList());
    m.deleteNotesForContact(targetId, ids);
  }

  /**
   * Custom field sync. The keep list is built after the inserts so new fields survive the delete.
   */
  private void updateCustomFields(long targetId, List<CustomField> updated, ContactMapper m) {
    updated.forEach(field -> {
      if (m.updateCustomField(field) != 1) {
        field.setContactId(targetId);
        m.insertCustomField(field);
      }
    });
    //Delete all other CustomFields for contact
    List<Long> ids = updated.stream().map(ContactBaseClass::getId).collect(Collectors.toList());
    m.deleteCustomFieldsForContact(targetId, ids);
  }

  /**
   * Access counts as granted when the read-access query returns at least one row. A null or empty
   * result throws `PhonebookSecurityException` with its boolean flag false.
   */
  private void checkReadAccess(String requestingUser, long directoryId, MapperSession<ContactMapper> session) {
    List<ContactDirectory> target = session.mapper().selectReadDirectoryAccess(requestingUser, directoryId);
    if (target == null || target.isEmpty()) {
      throw new PhonebookException.PhonebookSecurityException(requestingUser, directoryId, false);
    }
  }

  /**
   * Same test as `checkReadAccess` against the write-access query. A denial passes true as the
   * flag.
   */
  private void checkWriteAccess(String requestingUser, long directoryId, MapperSession<ContactMapper> session) {
    List<ContactDirectory> target = session.mapper().selectWriteDirectoryAccess(requestingUser, directoryId);
    if (target == null || target.isEmpty()) {
      throw new PhonebookException.PhonebookSecurityException(requestingUser, directoryId, true);
    }
  }

  private void checkOwner(String requestingUserUUID, long directoryId, MapperSession<ContactMapper> session) {
    ContactDirectory targetDir = session.mapper().selectContactDirectory(directoryId, requestingUserUUID);
    if (targetDir != null && targetDir.getOwnerUUID().equals(requestingUserUUID)) {
      return;
    }
    throw new PhonebookException.PhonebookSecurityException(requestingUserUUID, directoryId);
  }

  /**
   * Logs the cause and returns a new `PhonebookException` that names the method, for example
   * "Failed to: deleteContact. There was an error communicating with the database". The original
   * exception is not attached to it.
   */
  private PhonebookException handleUnexpectedError(String method, Exception e) {
    LOGGER.error("Error communicationing with database", e);
    return new PhonebookException("Failed to: " + method + ". There was an error communicating with the database");
  }
}
