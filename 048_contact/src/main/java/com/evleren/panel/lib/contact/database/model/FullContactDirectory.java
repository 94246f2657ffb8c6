/*
 * Extends ContactDirectory with the set of per-user grants it gives out, and converts back to a
 * plain ContactDirectory that leaves the grants behind.
 */
package com.evleren.panel.lib.contact.database.model;

import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.ContactDirectoryPermission;

import java.util.HashSet;
import java.util.Set;

/**
 * A directory with the permissions it grants to other users. The permission set starts empty.
 */
public class FullContactDirectory extends ContactDirectory {

    private static final long serialVersionUID = 1L;

    /**
     * A HashSet, so whether two grants count as one depends on the equals and hashCode the
     * permission type inherits.
     */
    private Set<ContactDirectoryPermission> permissions = new HashSet<>();

    public FullContactDirectory() {
        super();
    }

    public FullContactDirectory(boolean publicDirectory) {
        super();
        setPublicDirectory(publicDirectory);
    }

    public Set<ContactDirectoryPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<ContactDirectoryPermission> permissions) {
        this.permissions = permissions;
    }

    /**
     * Creates a plain {@link ContactDirectory} with this directory's fields, without the
     * permissions.
     */
    public ContactDirectory toContactDirectory() {
        // Name and owner go through the constructor, the rest through setters; id is read from the
        // inherited field while the flags use getters. A field of ContactDirectory not listed here
        // is dropped.
        ContactDirectory result = new ContactDirectory(getName(), getOwnerUUID());
        result.setId(id);
        result.setPublicDirectory(isPublicDirectory());
        result.setWriteAccess(isWriteAccess());
        result.setUserDefault(isUserDefault());
        return result;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("Full").append(super.toString()).append(" permissions=").append(permissions).toString();
    }
}
