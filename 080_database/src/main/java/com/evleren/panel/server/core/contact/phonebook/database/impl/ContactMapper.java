/*
 * Declares MyBatis statements, mostly as annotations, over the contact tables: contacts, their
 * child rows (phone numbers, addresses, emails, IM addresses, websites, notes, custom fields),
 * directories, per-user directory permissions and key-value system settings. Each method maps to
 * one SQL statement, and each @Results block maps upper-case columns onto bean properties. Access
 * rules live in the SQL itself. A directory is readable by its owner, when it is public, or
 * through a permission row with VIEWER set, and writable by its owner or through an EDITOR
 * permission. Inserts write the generated identity back into the passed object, so a contact can
 * be inserted and its id then used for child rows.
 */
package com.evleren.panel.server.core.contact.phonebook.database.impl;

import com.evleren.panel.lib.contact.database.Address;
import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.ContactDirectoryPermission;
import com.evleren.panel.lib.contact.database.CustomField;
import com.evleren.panel.lib.contact.database.EmailAddress;
import com.evleren.panel.lib.contact.database.ImAddress;
import com.evleren.panel.lib.contact.database.Note;
import com.evleren.panel.lib.contact.database.PhoneNumber;
import com.evleren.panel.lib.contact.database.Website;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectKey;
import org.apache.ibatis.annotations.Update;

/**
 * MyBatis mapper for contacts, contact directories, their permissions and settings.
 */
public interface ContactMapper {
    /**
     * Returns the id of every contact, whatever its directory or access, in the order the database
     * yields them.
     */
    @Select("SELECT ID FROM CONTACT")
    List<Long> selectContactIds();

    /**
     * Loads one contact by primary key with no directory or access check; child rows such as phone
     * numbers come separately from the per-contact selects below. MyBatis returns null when no row
     * matches.
     */
    @Select("SELECT * FROM CONTACT WHERE ID=#{id}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "directoryId", column = "DIRECTORY_ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "company", column = "COMPANY"),
                    @Result(property = "jobTitle", column = "JOB_TITLE")
            })
    Contact selectContact(@Param("id") long id);

    /**
     * Searches the contacts the user can see by name or phone number. The query is used as a LIKE
     * pattern, so any wildcards come from the caller: with '%ann%', both sides are upper-cased and
     * 'Joanne' matches. The outer join to PHONENUMBER yields one row per number, so a contact with
     * two numbers gives two rows when its name matches. A contact with no numbers still matches on
     * its name, because the NULL number test does not defeat the OR. The permissions join is
     * limited to this user in its ON clause, so another user's VIEWER row never grants visibility.
     */
    @Select(
            {
                    "SELECT c.ID, c.DIRECTORY_ID, c.NAME, c.COMPANY, c.JOB_TITLE FROM CONTACT c",
                    "LEFT JOIN PHONENUMBER num ON c.ID=num.CONTACT_ID",
                    "JOIN CONTACTDIRECTORY d ON d.ID=c.DIRECTORY_ID",
                    "LEFT JOIN CONTACTDIRECTORYPERMISSIONS p ON d.ID=p.DIRECTORY_ID AND p.USER_ID=#{userUUID}",
                    "WHERE (UPPER(num.NUMBER) LIKE UPPER(#{searchQuery}) OR UPPER(c.NAME) LIKE UPPER(#{searchQuery}))",
                    " AND (d.OWNER_UUID=#{userUUID} OR d.PUBLIC=TRUE OR p.VIEWER=TRUE)"
            })
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "directoryId", column = "DIRECTORY_ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "company", column = "COMPANY"),
                    @Result(property = "jobTitle", column = "JOB_TITLE")
            })
    Set<Contact> selectAllContactsForUser(@Param("userUUID") String userUUID, @Param("searchQuery") String query);

    /**
     * Rewrites name, company and job title only when the contact sits in the given directory;
     * DIRECTORY_ID itself is never changed. Returns the number of updated rows, so 0 means the id
     * is not in that directory. Only the three fields of the contact parameter are read; its own
     * id and directoryId are ignored.
     */
    @Update(
            {
                    "UPDATE CONTACT",
                    " SET NAME=#{contact.name}, COMPANY=#{contact.company}, JOB_TITLE=#{contact.jobTitle}",
                    " WHERE ID=#{id} and DIRECTORY_ID=#{inDirId}"
            })
    int updateContactInDir(
            @Param("id") long id,
            @Param("inDirId") long directoryId,
            @Param("contact") Contact newContact);

    Set<Contact> selectContactsById(@Param("ids") Set<Long> ids);

    /**
     * Inserts a contact, then runs call identity() after the insert to read the generated key into
     * contact.id. The return value is the row count, not the id.
     */
    @Insert("INSERT INTO CONTACT (DIRECTORY_ID, NAME, COMPANY, JOB_TITLE) " +
            "VALUES (#{directoryId}, #{name}, #{company}, #{jobTitle})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertContact(Contact contact);

    /**
     * Lists every directory without access filtering; writeAccess is not mapped here, unlike the
     * shared and public directory queries.
     */
    @Select("SELECT * FROM CONTACTDIRECTORY")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "ownerUUID", column = "OWNER_UUID"),
                    @Result(property = "publicDirectory", column = "PUBLIC"),
                    @Result(property = "userDefault", column = "IS_DEFAULT")
            })
    Set<ContactDirectory> selectContactDirectories();

    /**
     * Runs the same query and mapping as selectDirectoriesByOwner. Both return only directories
     * owned by the given user, not those shared with them.
     */
    @Select("SELECT * FROM CONTACTDIRECTORY WHERE OWNER_UUID=#{userUUID}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "ownerUUID", column = "OWNER_UUID"),
                    @Result(property = "publicDirectory", column = "PUBLIC"),
                    @Result(property = "userDefault", column = "IS_DEFAULT")
            })
    Set<ContactDirectory> selectContactDirectoriesForUser(@Param("userUUID") String userUUID);

    @Select("SELECT * FROM CONTACTDIRECTORY " +
            " WHERE OWNER_UUID=#{ownerUUID}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "ownerUUID", column = "OWNER_UUID"),
                    @Result(property = "publicDirectory", column = "PUBLIC"),
                    @Result(property = "userDefault", column = "IS_DEFAULT")
            })
    Set<ContactDirectory> selectDirectoriesByOwner(@Param("ownerUUID") String ownerUUID);

    /**
     * Returns the ids of users whose permission row for the directory has VIEWER set. A user with
     * only EDITOR set is left out, and the owner appears only through a permission row of their
     * own.
     */
    @Select("SELECT USER_ID FROM CONTACTDIRECTORYPERMISSIONS " +
            "WHERE DIRECTORY_ID=#{directoryId} AND VIEWER=TRUE")
    Set<String> selectUsersByDirectory(@Param("directoryId") long directoryId);

    /**
     * Lists directories owned by someone else that the user can see, either because they are
     * public or because this user's permission row has VIEWER set. The LEFT JOIN keeps public
     * directories that have no row for this user; for those, VIEWER and EDITOR are NULL, so
     * writeAccess is read from a NULL column.
     */
    @Select({
            "SELECT * FROM CONTACTDIRECTORY" +
                    " LEFT JOIN CONTACTDIRECTORYPERMISSIONS" +
                    " ON CONTACTDIRECTORY.ID=CONTACTDIRECTORYPERMISSIONS.DIRECTORY_ID" +
                    " AND CONTACTDIRECTORYPERMISSIONS.USER_ID=#{userId}",
            " WHERE OWNER_UUID!=#{userId} AND ",
            "(PUBLIC=TRUE OR VIEWER=TRUE)"
    })
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "ownerUUID", column = "OWNER_UUID"),
                    @Result(property = "publicDirectory", column = "PUBLIC"),
                    @Result(property = "userDefault", column = "IS_DEFAULT"),
                    @Result(property = "writeAccess", column = "EDITOR")
            })
    Set<ContactDirectory> selectSharedDirectories(@Param("userId") String user);

    /**
     * Lists every public directory, the user's own included, joined with this user's permission
     * row so that writeAccess reflects their EDITOR flag. The user filter sits in the ON clause,
     * so directories without such a row still appear, with a NULL EDITOR.
     */
    @Select({
            "SELECT * FROM CONTACTDIRECTORY" +
                    " LEFT JOIN CONTACTDIRECTORYPERMISSIONS" +
                    " ON CONTACTDIRECTORY.ID=CONTACTDIRECTORYPERMISSIONS.DIRECTORY_ID" +
                    " AND CONTACTDIRECTORYPERMISSIONS.USER_ID=#{userId}",
            "WHERE PUBLIC=TRUE"
    })
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "ownerUUID", column = "OWNER_UUID"),
                    @Result(property = "publicDirectory", column = "PUBLIC"),
                    @Result(property = "userDefault", column = "IS_DEFAULT"),
                    @Result(property = "writeAccess", column = "EDITOR")
            })
    Set<ContactDirectory> selectPublicDirectories(@Param("userId") String user);

    /**
     * Read check for one directory: the list is empty when the user may not read it. The join is
     * not limited to this user, so rows come one per permission row of the directory. For example,
     * a public directory with three permission rows yields three rows. A directory with no
     * permission rows yields one row with NULL permission columns, which still passes on PUBLIC or
     * OWNER_UUID. A viewer passes only on the row whose USER_ID is theirs.
     */
    @Select({
            "SELECT * FROM CONTACTDIRECTORY" +
                    " LEFT JOIN CONTACTDIRECTORYPERMISSIONS" +
                    " ON CONTACTDIRECTORY.ID=CONTACTDIRECTORYPERMISSIONS.DIRECTORY_ID",
            " WHERE CONTACTDIRECTORY.ID=#{directoryId} AND ",
            "(PUBLIC=TRUE OR OWNER_UUID=#{userId} OR ",
            "(CONTACTDIRECTORYPERMISSIONS.USER_ID=#{userId} AND VIEWER=TRUE))"
    })
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "ownerUUID", column = "OWNER_UUID"),
                    @Result(property = "publicDirectory", column = "PUBLIC"),
                    @Result(property = "userDefault", column = "IS_DEFAULT"),
            })
    List<ContactDirectory> selectReadDirectoryAccess(
            @Param("userId") String loggedInUser,
            @Param("directoryId") long directoryId);

    /**
     * Write check: the user must be the owner or hold a permission row with EDITOR set; unlike the
     * read check, PUBLIC alone grants nothing. As in the read check, a match can come back as
     * several rows, so emptiness, not size, carries the answer.
     */
    @Select({
            "SELECT * FROM CONTACTDIRECTORY" +
                    " LEFT JOIN CONTACTDIRECTORYPERMISSIONS" +
                    " ON CONTACTDIRECTORY.ID=CONTACTDIRECTORYPERMISSIONS.DIRECTORY_ID",
            " WHERE CONTACTDIRECTORY.ID=#{directoryId} AND ",
            "(OWNER_UUID=#{userId} OR ",
            "(CONTACTDIRECTORYPERMISSIONS.USER_ID=#{userId} AND EDITOR=TRUE))"
    })
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "ownerUUID", column = "OWNER_UUID"),
                    @Result(property = "publicDirectory", column = "PUBLIC"),
                    @Result(property = "userDefault", column = "IS_DEFAULT"),
            })
    List<ContactDirectory> selectWriteDirectoryAccess(
            @Param("userId") String loggedInUser,
            @Param("directoryId") long directoryId);

    /**
     * Inserts a directory and writes the generated identity into dir.id. writeAccess is not
     * stored, since grants live in CONTACTDIRECTORYPERMISSIONS.
     */
    @Insert("INSERT INTO CONTACTDIRECTORY (NAME, OWNER_UUID, PUBLIC, IS_DEFAULT) " +
            "VALUES (#{name}, #{ownerUUID}, #{publicDirectory}, #{userDefault})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertContactDirectory(ContactDirectory dir);

    /**
     * Returns every permission row of the directory, one per grant, including rows with neither
     * flag set.
     */
    @Select("SELECT * FROM CONTACTDIRECTORYPERMISSIONS WHERE DIRECTORY_ID=#{directoryId}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "directoryId", column = "DIRECTORY_ID"),
                    @Result(property = "userId", column = "USER_ID"),
                    @Result(property = "viewer", column = "VIEWER"),
                    @Result(property = "editor", column = "EDITOR")
            })
    Set<ContactDirectoryPermission> selectPermissionsInDir(@Param("directoryId") long directoryId);

    /**
     * Stores one grant and writes its generated id into permission.id; updatePermission and
     * deletePermissions later match on that id.
     */
    @Insert("INSERT INTO CONTACTDIRECTORYPERMISSIONS (DIRECTORY_ID, USER_ID, VIEWER, EDITOR) " +
            "VALUES (#{directoryId}, #{userId}, #{viewer}, #{editor})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertPermissionForDirectory(ContactDirectoryPermission permission);

    /**
     * Changes only the two flags of the row with the permission's own id. directoryId and userId
     * in the object are not used, so this cannot move a grant to another user or directory.
     */
    @Update("UPDATE CONTACTDIRECTORYPERMISSIONS SET VIEWER=#{viewer}, EDITOR=#{editor} WHERE ID=#{id}")
    int updatePermission(ContactDirectoryPermission permission);

    /**
     * Every per-contact loader below filters on CONTACT_ID alone and returns an empty list when
     * the contact has no such rows. None of them checks directory access.
     */
    @Select("SELECT * FROM IMADDRESS WHERE CONTACT_ID=#{contactId}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "contactId", column = "CONTACT_ID"),
                    @Result(property = "label", column = "LABEL"),
                    @Result(property = "imAddress", column = "IMADDRESS")
            })
    List<ImAddress> selectImAddresses(@Param("contactId") long contactId);

    @Select("SELECT * FROM PHONENUMBER WHERE CONTACT_ID=#{contactId}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "contactId", column = "CONTACT_ID"),
                    @Result(property = "label", column = "LABEL"),
                    @Result(property = "number", column = "NUMBER"),
                    @Result(property = "extension", column = "EXTENSION")
            })
    List<PhoneNumber> selectPhoneNumbers(@Param("contactId") long contactId);

    @Select("SELECT * FROM WEBSITE WHERE CONTACT_ID=#{contactId}")
    @Results(
            {
                    // The property is the upper-case URL, matching the #{URL} placeholder in
                    // insertWebsite and updateWebsite.
                    @Result(property = "id", column = "ID"),
                    @Result(property = "contactId", column = "CONTACT_ID"),
                    @Result(property = "label", column = "LABEL"),
                    @Result(property = "URL", column = "URL")
            })
    List<Website> selectWebsites(@Param("contactId") long contactId);

    @Select("SELECT * FROM ADDRESS WHERE CONTACT_ID=#{contactId}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "contactId", column = "CONTACT_ID"),
                    @Result(property = "label", column = "LABEL"),
                    @Result(property = "address1", column = "ADDRESS1"),
                    @Result(property = "address2", column = "ADDRESS2"),
                    @Result(property = "city", column = "CITY"),
                    @Result(property = "state", column = "STATE"),
                    @Result(property = "country", column = "COUNTRY"),
                    @Result(property = "postalCode", column = "POSTAL_CODE")
            })
    List<Address> selectAddresses(@Param("contactId") long contactId);

    @Select("SELECT * FROM NOTES WHERE CONTACT_ID=#{contactId}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "contactId", column = "CONTACT_ID"),
                    @Result(property = "label", column = "LABEL"),
                    @Result(property = "text", column = "TEXT")
            })
    List<Note> selectNotes(@Param("contactId") long contactId);

    @Select("SELECT * FROM CUSTOMFIELDS WHERE CONTACT_ID=#{contactId}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "contactId", column = "CONTACT_ID"),
                    @Result(property = "key", column = "KEY"),
                    @Result(property = "value", column = "VALUE")
            })
    List<CustomField> selectCustomFields(@Param("contactId") long contactId);

    int deleteCustomFieldsForContact(
            @Param("contactId") Long contactId,
            @Param("excludeIds") List<Long> ids);

    int deleteNotesForContact(@Param("contactId") long contactId, @Param("excludeIds") List<Long> ids);

    int deleteEmailForContact(@Param("contactId") long contactId, @Param("excludeIds") List<Long> ids);

    int deleteImForContact(@Param("contactId") long contactId, @Param("excludeIds") List<Long> ids);

    int deletePhonenumberForContact(@Param("contactId") long contactId, @Param("excludeIds") List<Long> ids);

    int deleteWebsiteForContact(@Param("contactId") long contactId, @Param("excludeIds") List<Long> ids);

    int deleteAddressForContact(@Param("contactId") long contactId, @Param("excludeIds") List<Long> ids);

    int deletePermissionsForDirectory(
            @Param("directoryId") long directoryId,
            @Param("excludeIds") Set<Long> ids);

    /**
     * Deletes a single grant by its own id, with no directory or owner check.
     */
    @Delete("DELETE FROM CONTACTDIRECTORYPERMISSIONS WHERE ID=#{permissionId}")
    int deletePermissions(@Param("permissionId") long permissionId);

    /**
     * Loads one directory by id together with this user's permission row, whatever the user's
     * access; writeAccess is the user's EDITOR flag, or NULL when they have no row. MyBatis
     * returns null for an unknown id and throws when the join yields more than one row. That
     * happens if the user has several permission rows for this directory.
     */
    @Select({
            "SELECT * FROM CONTACTDIRECTORY" +
            " LEFT JOIN CONTACTDIRECTORYPERMISSIONS" +
            " ON CONTACTDIRECTORY.ID=CONTACTDIRECTORYPERMISSIONS.DIRECTORY_ID" +
            " AND CONTACTDIRECTORYPERMISSIONS.USER_ID=#{userId} " +
            " WHERE CONTACTDIRECTORY.ID=#{id} "
    })
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "ownerUUID", column = "OWNER_UUID"),
                    @Result(property = "publicDirectory", column = "PUBLIC"),
                    @Result(property = "userDefault", column = "IS_DEFAULT"),
                    @Result(property = "writeAccess", column = "EDITOR")
            }
    )
    ContactDirectory selectContactDirectory(@Param("id") long id, @Param("userId") String loggedInUser);

    /**
     * Returns the contact only when it belongs to the given directory, otherwise null. directoryId
     * comes first here, as in deleteContactInDir, but second in updateContactInDir.
     */
    @Select("SELECT * FROM CONTACT WHERE ID=#{id} AND DIRECTORY_ID=#{directoryId}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "directoryId", column = "DIRECTORY_ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "company", column = "COMPANY"),
                    @Result(property = "jobTitle", column = "JOB_TITLE")
            })
    Contact selectContactInDir(@Param("directoryId") long directoryId, @Param("id") long contactId);

    /**
     * Returns all contacts of a directory, with no access check.
     */
    @Select("SELECT * FROM CONTACT WHERE DIRECTORY_ID=#{directoryId}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "directoryId", column = "DIRECTORY_ID"),
                    @Result(property = "name", column = "NAME"),
                    @Result(property = "company", column = "COMPANY"),
                    @Result(property = "jobTitle", column = "JOB_TITLE")
            })
    List<Contact> selectContactsByDirectory(@Param("directoryId") long directoryId);

    /**
     * The property is eAddress, matching the placeholder used by the email insert and update.
     */
    @Select("SELECT * FROM EMAILADDRESS WHERE CONTACT_ID=#{contactId}")
    @Results(
            {
                    @Result(property = "id", column = "ID"),
                    @Result(property = "contactId", column = "CONTACT_ID"),
                    @Result(property = "label", column = "LABEL"),
                    @Result(property = "eAddress", column = "EADDRESS")
            })
    List<EmailAddress> selectEmailAddresses(@Param("contactId") long contactId);

    /**
     * Each insert below stores a child row for the contactId set on the object and writes the
     * generated identity into its id. The object can then go to the matching update method, which
     * matches on that id.
     */
    @Insert("INSERT INTO ADDRESS (CONTACT_ID, LABEL, ADDRESS1, ADDRESS2, CITY, STATE, COUNTRY, POSTAL_CODE) " +
            "VALUES (#{contactId}, #{label}, #{address1}, #{address2}, #{city}, #{state}, #{country}, #{postalCode})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertAddress(Address address);

    @Insert("INSERT INTO PHONENUMBER (CONTACT_ID, LABEL, NUMBER, EXTENSION) " +
            "VALUES (#{contactId}, #{label}, #{number}, #{extension})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertPhoneNumber(PhoneNumber number);

    @Insert("INSERT INTO EMAILADDRESS (CONTACT_ID, LABEL, EADDRESS) " +
            "VALUES (#{contactId}, #{label}, #{eAddress})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertEmailAddress(EmailAddress emailAddress);

    @Insert("INSERT INTO IMADDRESS (CONTACT_ID, LABEL, IMADDRESS) " +
            "VALUES (#{contactId}, #{label}, #{imAddress})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertImAddress(ImAddress im);

    @Insert("INSERT INTO WEBSITE (CONTACT_ID, LABEL, URL) " +
            "VALUES (#{contactId}, #{label}, #{URL})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertWebsite(Website website);

    @Insert("INSERT INTO NOTES (CONTACT_ID, LABEL, TEXT) " +
            "VALUES (#{contactId}, #{label}, #{text})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertNote(Note note);

    @Insert("INSERT INTO CUSTOMFIELDS (CONTACT_ID, KEY, VALUE) " +
            "VALUES (#{contactId}, #{key}, #{value})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertCustomField(CustomField custom);

    /**
     * Adds a new setting row without looking for an existing key. For a key that already exists,
     * updateSetting applies, and it returns 0 when no row has the key.
     */
    @Insert("INSERT INTO CONTACT_SYSTEM_SETTING (KEY, VALUE) " +
            "VALUES (#{key}, #{value})")
    @SelectKey(statement = "call identity()", keyProperty = "id", before = false, resultType = long.class)
    int insertSetting(@Param("key") String key, @Param("value") String value);

    @Update("UPDATE CONTACT_SYSTEM_SETTING SET VALUE=#{value} WHERE KEY=#{key}")
    int updateSetting(
            @Param("key") String key,
            @Param("value") String value);

    /**
     * Returns the stored value, or null when the key is absent.
     */
    @Select("SELECT VALUE FROM CONTACT_SYSTEM_SETTING WHERE KEY=#{key}")
    String selectSetting(@Param("key") String key);

    /**
     * Removes one directory by id; this statement touches only CONTACTDIRECTORY.
     */
    @Delete("DELETE FROM CONTACTDIRECTORY WHERE ID=#{id}")
    int deleteContactDirectory(@Param("id") long id);

    /**
     * Removes every directory the user owns and returns how many rows went.
     */
    @Delete("DELETE FROM CONTACTDIRECTORY WHERE OWNER_UUID=#{userUUID}")
    int deleteContactDirectoryForUser(@Param("userUUID") String userInternalId);

    /**
     * Hands every directory of one owner to another and returns the number moved. The Java
     * parameters user and zombieUserId bind as oldUserUUID and newOwnerUUID.
     */
    @Delete("UPDATE CONTACTDIRECTORY SET OWNER_UUID=#{newOwnerUUID} WHERE OWNER_UUID=#{oldUserUUID}")
    int updateDirectoriesOwner(@Param("oldUserUUID") String user, @Param("newOwnerUUID") String zombieUserId);

    int deleteZombieDirs(@Param("ids") Set<String> ownerUUIDs);

    int updateZombieDirs(
            @Param("ids") Set<String> ownerUUIDs,
            @Param("newOwnerUUID") String newOwnerUUID);

    int countZombieDirs(@Param("ids") Set<String> ownerUUIDs);

    Set<ContactDirectory> selectZombieDirs(@Param("ids") Set<String> ownerUUIDs);

    /**
     * Deletes only when the contact is in the given directory; 0 means nothing matched.
     */
    @Delete("DELETE FROM CONTACT WHERE ID=#{id} AND DIRECTORY_ID=#{inDirId}")
    int deleteContactInDir(@Param("inDirId") long dirId, @Param("id") long contactId);

    /**
     * Updates only the name and public flag; owner and IS_DEFAULT stay as stored.
     */
    @Update("UPDATE CONTACTDIRECTORY SET NAME=#{name}, PUBLIC=#{publicDirectory} WHERE ID=#{id}")
    int updateContactDirectory(ContactDirectory directory);

    /**
     * The child updates match on the row id alone and never change CONTACT_ID, so an entry stays
     * with its contact.
     */
    @Update("UPDATE ADDRESS SET LABEL=#{label}, ADDRESS1=#{address1}, ADDRESS2=#{address2}, CITY=#{city}, STATE=#{state}, COUNTRY=#{country}, POSTAL_CODE=#{postalCode} WHERE ID=#{id}")
    int updateAddress(Address address);

    @Update("UPDATE PHONENUMBER SET LABEL=#{label}, NUMBER=#{number}, EXTENSION=#{extension} WHERE ID=#{id}")
    int updatePhoneNumber(PhoneNumber number);

    @Update("UPDATE EMAILADDRESS SET LABEL=#{label}, EADDRESS=#{eAddress} WHERE ID=#{id}")
    int updateEmailAddress(EmailAddress emailAddress);

    @Update("UPDATE IMADDRESS SET LABEL=#{label}, IMADDRESS=#{imAddress} WHERE ID=#{id}")
    int updateImAddress(ImAddress im);

    @Update("UPDATE WEBSITE SET LABEL=#{label}, URL=#{URL} WHERE ID=#{id}")
    int updateWebsite(Website website);

    @Update("UPDATE NOTES SET LABEL=#{label}, TEXT=#{text} WHERE ID=#{id}")
    int updateNote(Note note);

    /**
     * Unlike the other child updates, there is no LABEL here; the key itself is rewritten along
     * with the value.
     */
    @Update("UPDATE CUSTOMFIELDS SET KEY=#{key}, VALUE=#{value} WHERE ID=#{id}")
    int updateCustomField(CustomField customField);
}
