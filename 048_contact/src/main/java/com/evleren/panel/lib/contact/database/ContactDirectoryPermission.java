/*
 * Carries one sharing grant: which user gets which access to which directory. The viewer and
 * editor flags are stored independently, and nothing here makes one imply the other. Instances are
 * built empty and filled through setters, or filled at once by the four-argument constructor, and
 * FullContactDirectory collects them in its permission set.
 */
package com.evleren.panel.lib.contact.database;

/**
 * What one user may do in a directory owned by someone else: viewer lets the user read it, editor
 * lets the user change it.
 */
public class ContactDirectoryPermission extends ContactBaseClass {

    private static final long serialVersionUID = 1L;

    private long directoryId;
    private String userId;
    private boolean viewer;
    private boolean editor;

    public ContactDirectoryPermission() {
        super();
    }

    public ContactDirectoryPermission(long directoryId, String userId, boolean viewer, boolean editor) {
        super();
        this.directoryId = directoryId;
        this.userId = userId;
        this.viewer = viewer;
        this.editor = editor;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isViewer() {
        return viewer;
    }

    public void setViewer(boolean viewer) {
        this.viewer = viewer;
    }

    public boolean isEditor() {
        return editor;
    }

    public void setEditor(boolean editor) {
        this.editor = editor;
    }

    @Override
    public String toString() {
        // Prints the id inherited from the base class first, then the own fields in declaration
        // order; a null userId prints as null.
        return (new StringBuilder()).append("ContactDirectoryPermission [").append("id=").append(id).append(", directoryId=")
                .append(directoryId).append(", userId=").append(userId).append(", viewer=").append(viewer)
                .append(", editor=").append(editor).append("]").toString();
    }

}
