/*
 * Describes a named group of extensions together with the users, viewers and editors tied to it,
 * plus a public-group flag. Membership lives in four indexed collections that are excluded from
 * JSON and created once per instance, so after loading they are filled through the add methods.
 * Each add and remove method changes its collection and fires a collection change event named
 * "extension", "user", "viewer" or "editor", while the display name and public flag fire property
 * changes like the other configuration classes. Remove methods first check the collection by id,
 * so asking to remove an absent member fires nothing.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.admin.model.PermissibleConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskExtensionGroupConfiguration extends PermissibleConfiguration {

	private static final long serialVersionUID = 5226800884373360789L;

	@IndexedCollection.Indexed(true)
	private String displayName;

	private boolean publicGroup;
	
	/**
	 * Final and excluded from JSON: the collection object is never replaced, and its contents are
	 * not written to or read from JSON.
	 */
	@JsonIgnore
	private final BaseIndexedCollection<AsteriskExtensionConfiguration> extensions = new BaseIndexedCollection<AsteriskExtensionConfiguration>(
			AsteriskExtensionConfiguration.class);

	/**
	 * Users, viewers and editors are kept in separate collections, so one user can appear in
	 * several of them without conflict.
	 */
	@JsonIgnore
	private final BaseIndexedCollection<UserConfiguration> users = new BaseIndexedCollection<UserConfiguration>(UserConfiguration.class);
	@JsonIgnore
	private final BaseIndexedCollection<UserConfiguration> viewers = new BaseIndexedCollection<UserConfiguration>(UserConfiguration.class);
	@JsonIgnore
	private final BaseIndexedCollection<UserConfiguration> editors = new BaseIndexedCollection<UserConfiguration>(UserConfiguration.class);
	
	/**
	 * Static and not final, so one value is shared by every instance and any assignment changes it
	 * for all readers.
	 */
	public static String allExtensionGroupConfigId = "21d97061-ff6a-11e1-a21f-0830200c7a66";

	public AsteriskExtensionGroupConfiguration() {
		super();
	}

	public AsteriskExtensionGroupConfiguration(String id, String displayName) {
		super(id);
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		String oldValue = this.displayName;
		this.displayName = displayName;
		getPropertyChangeSupport().firePropertyChange("displayName", oldValue, displayName);
	}

	public boolean isPublicGroup() {
		return publicGroup;
	}

	public void setPublicGroup(boolean publicGroup) {
		boolean oldValue = this.publicGroup;
		this.publicGroup = publicGroup;
		getPropertyChangeSupport().firePropertyChange("publicGroup", oldValue, publicGroup);
	}

	/**
	 * Returns the live collection, so anything added or removed through it bypasses the collection
	 * change event that addExtension and removeExtension fire.
	 */
	public IndexedCollection<AsteriskExtensionConfiguration> getExtensions() {
		return extensions;
	}

	public void addExtension(final AsteriskExtensionConfiguration extension) {
		// No duplicate check here; the ADD event fires after add returns, whatever add did with
		// the argument.
		extensions.add(extension);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "extension", extension);
	}

	public void removeExtension(final AsteriskExtensionConfiguration extension) {
		// Only an extension whose id is already indexed is removed and announced; a null argument
		// throws NullPointerException at getId(). The event carries what remove returns, not the
		// argument itself.
		if (extensions.containsIndex("id", extension.getId())) {
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "extension",
					extensions.remove(extension));
		}
	}

	public IndexedCollection<UserConfiguration> getUsers() {
		return users;
	}

	public void addUser(final UserConfiguration user) {
		// Same add-then-fire order as addExtension, under the event name "user".
		users.add(user);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "user", user);
	}

	public void removeUser(final UserConfiguration user) {
		if (users.containsIndex("id", user.getId())) {
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "user",
					users.remove(user));
		}
	}

	public IndexedCollection<UserConfiguration> getViewers() {
		return viewers;
	}

	public void addViewer(final UserConfiguration user) {
		// Viewers use the event name "viewer", so listeners can tell a viewer change from a user
		// change on the same object.
		viewers.add(user);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "viewer", user);
	}

	public void removeViewer(final UserConfiguration user) {
		if (viewers.containsIndex("id", user.getId())) {
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "viewer",
					viewers.remove(user));
		}
	}

	public IndexedCollection<UserConfiguration> getEditors() {
		return editors;
	}

	public void addEditor(final UserConfiguration user) {
		// Editors use the event name "editor", following the same order as the other add methods.
		editors.add(user);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "editor", user);
	}

	public void removeEditor(final UserConfiguration user) {
		if (editors.containsIndex("id", user.getId())) {
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "editor",
					editors.remove(user));
		}
	}

	@Override
	public String toString() {
		// With display name Sales, 3 extensions, 2 users, no viewers and 1 editor this yields
		// "AsteriskExtensionGroupConfiguration [displayName=Sales, 3 extensions, 2 users,0
		// viewers,1 editors]", with no space after the users and viewers commas.
		return "AsteriskExtensionGroupConfiguration [displayName=" + displayName + ", " + extensions.size()
				+ " extensions, " + users.size() + " users," + viewers.size() + " viewers," + editors.size()
				+ " editors]";
	}
}
