/*
 * Implements IPermissibleConfiguration as a ModelObject that reports each change to listeners.
 * setRestricted fires a property change with the old and new flag, while the add and remove
 * methods update one of two indexed collections and then fire a collection change naming the
 * element. Both collections are marked JsonIgnore, so JSON mapping skips them.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

public class PermissibleConfiguration extends ModelObject
implements IPermissibleConfiguration {

	/**
	 * Starts false, so a new configuration is unrestricted until setRestricted(true) is called.
	 */
	private boolean restricted = false;

	@JsonIgnore
	private IndexedCollection<UserPermissionSetConfig> userPermissionSets =
		new BaseIndexedCollection<UserPermissionSetConfig>(UserPermissionSetConfig.class);

	@JsonIgnore
	private IndexedCollection<UserGroupPermissionSetConfig> userGroupPermissionSets =
		new BaseIndexedCollection<UserGroupPermissionSetConfig>(UserGroupPermissionSetConfig.class);

	private static final long serialVersionUID = 1L;

	public PermissibleConfiguration() {
		super();
	}

	public PermissibleConfiguration(String id) {
		super(id);
	}

	@Override
	public IndexedCollection<UserPermissionSetConfig> getUserPermissionSets() {
		// Returns the live collection; adding or removing through it directly bypasses the
		// collection change events fired by the methods below.
		return this.userPermissionSets;
	}

	@Override
	public boolean isRestricted() {
		return this.restricted;
	}

	@Override
	public void setRestricted(boolean restricted) {
		PropertyChangeSupport pcs; pcs = this.getPropertyChangeSupport();
		boolean oldValue;

		oldValue = this.restricted;
		this.restricted = restricted;

		pcs.firePropertyChange(
			"restricted", oldValue, this.restricted);
	}

	@Override
	public void addUserPermissionSet(UserPermissionSetConfig userPermissionSet) {
		// No duplicate check is made here, and the event is fired after the add and carries the
		// argument itself.
		this.userPermissionSets.add(userPermissionSet);

		this.getCollectionChangeSupport().fireCollectionChange(
			CollectionChangeEvent.Type.ADD, "userPermissionSet", userPermissionSet);
	}

	@Override
	public void removeUserPermissionSet(UserPermissionSetConfig userPermissionSet) {
		// Looks the element up by its id through the collection's index; if no entry has that id
		// the method returns quietly and no event is fired.
		if (!this.userPermissionSets.containsIndex("id", userPermissionSet.getId())) {
			return;
		}

		// The removal happens while the event arguments are built, so listeners are told only
		// after the element is gone, and they receive whatever remove returns rather than the
		// argument.
		this.getCollectionChangeSupport().fireCollectionChange(
			CollectionChangeEvent.Type.REMOVE,
			"userPermissionSet",
			this.userPermissionSets.remove(userPermissionSet));
	}

	@Override
	public IndexedCollection<UserGroupPermissionSetConfig> getUserGroupPermissionSets() {
		return this.userGroupPermissionSets;
	}

	@Override
	public void addUserGroupPermissionSet(UserGroupPermissionSetConfig userGroupPermissionSet) {
		this.userGroupPermissionSets.add(userGroupPermissionSet);

		this.getCollectionChangeSupport().fireCollectionChange(
			CollectionChangeEvent.Type.ADD, "userGroupPermissionSet", userGroupPermissionSet);
	}

	@Override
	public void removeUserGroupPermissionSet(UserGroupPermissionSetConfig userGroupPermissionSet) {
		// Same id-index guard as for user sets: an unknown group set is ignored with no event.
		if (!this.userGroupPermissionSets.containsIndex("id", userGroupPermissionSet.getId())) {
			return;
		}

		this.getCollectionChangeSupport().fireCollectionChange(
			CollectionChangeEvent.Type.REMOVE,
			"userGroupPermissionSet",
			this.userGroupPermissionSets.remove(userGroupPermissionSet));
	}

}
