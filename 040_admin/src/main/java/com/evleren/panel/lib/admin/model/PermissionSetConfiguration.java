/*
 * Base for a set of permission strings tied to a subject that each subclass supplies. Permissions
 * live in a CopyOnWriteArraySet, so duplicates collapse and iteration sees a snapshot; add and
 * remove always fire a collection change, even when the set was not altered.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class PermissionSetConfiguration extends ModelObject {

	private static final long serialVersionUID = 1L;

	@JsonIgnore
	private Set<String> permissions =
		new CopyOnWriteArraySet<String>();

	public PermissionSetConfiguration() {
		super();
	}

	/**
	 * Returns the live set; direct edits through it fire no collection change.
	 */
	public Set<String> getPermissions() {
		return this.permissions;
	}

	public void addPermission(String permission) {
		this.permissions.add(permission);

		this.getCollectionChangeSupport().fireCollectionChange(
			CollectionChangeEvent.Type.ADD, "permission", permission);
	}

	public void removePermission(String permission) {
		this.permissions.remove(permission);

		this.getCollectionChangeSupport().fireCollectionChange(
			CollectionChangeEvent.Type.REMOVE, "permission", permission);
	}

	@Override
	public void setId(String id) {
		super.setId(id);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@JsonIgnore
	public abstract IPermisisonConfigurationSubject getSubject();

}
