/*
 * Mutable, serializable model of a contact directory: a name, an owner UUID and flags for write
 * access, user default and public visibility, plus the id inherited from ContactBaseClass.
 * toFullDirectory copies all of these into a FullContactDirectory.
 */
package com.evleren.panel.lib.contact.database;

import com.evleren.panel.lib.contact.database.model.FullContactDirectory;

public class ContactDirectory extends ContactBaseClass {

    private static final long serialVersionUID = -381413921478724692L;

    private String name;
    private String ownerUUID;
    /**
     * Defaults to false, as do the other two flags, which take Java's default for boolean.
     */
    private boolean writeAccess = false;
    private boolean userDefault;
    private boolean publicDirectory;

    /**
     * Leaves name and ownerUUID null until the setters are called.
     */
    public ContactDirectory() {
        super();
    }

    public ContactDirectory(String name, String ownerUUID) {
        super();
        this.name = name;
        this.ownerUUID = ownerUUID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(String ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean isUserDefault() {
        return userDefault;
    }

    public void setUserDefault(boolean userDefault) {
        this.userDefault = userDefault;
    }

    public boolean isPublicDirectory() {
        return publicDirectory;
    }

    public void setPublicDirectory(boolean publicDirectory) {
        this.publicDirectory = publicDirectory;
    }

    public boolean isWriteAccess() {
        return writeAccess;
    }

    public void setWriteAccess(boolean writeAccess) {
        this.writeAccess = writeAccess;
    }

    /**
     * Creates a {@link FullContactDirectory} from This Object.
     * 
     * @return a FullContactDirectory with the same values as This instance
     */
    public FullContactDirectory toFullDirectory() {
        // publicDirectory is passed through the constructor and the other fields are set
        // afterwards. A field added to this class must also be copied here, or the full directory
        // will silently lose it.
        FullContactDirectory result = new FullContactDirectory(publicDirectory);
        result.setId(id);
        result.setName(name);
        result.setOwnerUUID(ownerUUID);
        result.setWriteAccess(writeAccess);
        result.setUserDefault(userDefault);
        return result;
    }

    @Override
    public String toString() {
        // The inherited id is not printed, so two directories with equal fields but different ids
        // look alike in logs.
        return (new StringBuilder()).append("ContactDirectory [").append("name=").append(name).append(", ownerUUID=")
                .append(ownerUUID).append(", writeAccess=").append(writeAccess).append(", userDefault=")
                .append(userDefault).append(", publicDirectory=").append(publicDirectory).append("]").toString();
    }

}
