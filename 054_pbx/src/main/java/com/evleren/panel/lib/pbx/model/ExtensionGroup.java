/*
 * Describes a named group of extensions with its own member users, editors and viewers, an
 * optional owner and a public flag. Each list has add and remove methods that change it and then
 * fire a collection event named for the item type; scalar setters fire property changes. The lists
 * exist only after the two-argument constructor, and toString reads all four of them.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;

public class ExtensionGroup extends ModelObject implements LivePermissionTarget {

    private static final long serialVersionUID = 8996021325619382387L;

    @IndexedCollection.Indexed(true)
    private String configurationId;

    @IndexedCollection.Indexed(true)
    private String displayName;

    /**
     * Public and not final, so any code can reassign the name shared by every group.
     */
    public static String allExtensionGroupName = "All Extensions";

    /**
     * Also a public, non-final static, holding a fixed configuration id string.
     */
    public static String allExtensionGroupConfigId = "21d97061-ff6a-11e1-a21f-0830200c7a66";

    private BaseIndexedCollection<Extension> extensions;

    private BaseIndexedCollection<User> users;

    private BaseIndexedCollection<User> editors;

    private BaseIndexedCollection<User> viewers;

    @IndexedCollection.Indexed(false)
    private User owner;

    private boolean publicGroup;

    public ExtensionGroup() {
    }

    /**
     * Creates all four lists; owner stays null and publicGroup false.
     */
    public ExtensionGroup(String configurationId, String displayName) {
        this.configurationId = configurationId;
        this.displayName = displayName;

        extensions = new BaseIndexedCollection<Extension>(Extension.class);
        users = new BaseIndexedCollection<User>(User.class);
        editors = new BaseIndexedCollection<User>(User.class);
        viewers = new BaseIndexedCollection<User>(User.class);
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(String configurationId) {
        getPropertyChangeSupport().firePropertyChange("configurationId",
                this.configurationId,
                this.configurationId = configurationId);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        getPropertyChangeSupport().firePropertyChange("displayName",
                this.displayName,
                this.displayName = displayName);
    }

    public IndexedCollection<Extension> getExtensions() {
        return extensions;
    }

    /**
     * Adds first, then fires ADD under "extension"; membership here does not change the extension
     * itself.
     */
    public void addExtension(Extension extension) {
        extensions.add(extension);
        getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD,
                "extension",
                extension);
    }

    /**
     * Fires REMOVE only when the "id" index reports this extension's id, carrying what remove
     * returns; an unknown extension is ignored with no event.
     */
    public void removeExtension(Extension extension) {
        if (extensions.containsIndex("id", extension.getId())) {
            getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "extension",
                    extensions.remove(extension));
        }
    }

    public User getOwner() {
        return owner;
    }

    /**
     * Fires "owner" with the old and new user; passing null clears the owner.
     */
    public void setOwner(User owner) {
        getPropertyChangeSupport().firePropertyChange("owner",
                this.owner,
                this.owner = owner);
    }

    public boolean isPublicGroup() {
        return publicGroup;
    }

    public void setPublicGroup(boolean publicGroup) {
        getPropertyChangeSupport().firePropertyChange("publicGroup",
                this.publicGroup,
                this.publicGroup = publicGroup);
    }

    public IndexedCollection<User> getUsers() {
        return users;
    }

    /**
     * Users, editors and viewers each keep their own list, so one user can sit in several at once;
     * nothing here moves a user between them.
     */
    public void addUser(User user) {
        users.add(user);
        getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD,
                "user",
                user);
    }

    public void removeUser(User user) {
        if (users.containsIndex("id", user.getId())) {
            getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "user",
                    users.remove(user));
        }
    }

    public IndexedCollection<User> getEditors() {
        return editors;
    }

    /**
     * Fires under "editor", distinct from "user" and "viewer", so listeners can tell which list
     * changed.
     */
    public void addEditor(User editor) {
        editors.add(editor);
        getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD,
                "editor",
                editor);
    }

    public void removeEditor(User editor) {
        if (editors.containsIndex("id", editor.getId())) {
            getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "editor",
                    editors.remove(editor));
        }
    }

    public IndexedCollection<User> getViewers() {
        return viewers;
    }

    public void addViewer(User viewer) {
        viewers.add(viewer);
        getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD,
                "viewer",
                viewer);
    }

    /**
     * Same id-index guard as the other remove methods.
     */
    public void removeViewer(User viewer) {
        if (viewers.containsIndex("id", viewer.getId())) {
            getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "viewer",
                    viewers.remove(viewer));
        }
    }

    /**
     * Uses the inherited getId, unlike Extension and ConferenceRoom, which return their
     * configuration id.
     */
    @Override
    public String getPermissionId() {
        return getId();
    }

    /**
     * Calls size on all four lists, so it throws NullPointerException on a group from the no-arg
     * constructor; a group "Sales" with 3 extensions, 2 users, 1 viewer, no editors and no owner
     * prints "ExtensionGroup [displayName=Sales, 3 extensions, 2 users,1 viewers,0 editors,
     * owner=null]".
     */
    @Override
    public String toString() {
        return "ExtensionGroup [displayName=" + displayName + ", "
                + extensions.size() + " extensions, " + users.size()
                + " users," + viewers.size() + " viewers," + editors.size()
                + " editors" + ", owner=" + owner + "]";
    }

}
