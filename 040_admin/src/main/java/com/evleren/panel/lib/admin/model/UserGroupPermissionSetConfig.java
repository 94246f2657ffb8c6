/*
 * Permission set bound to a user group, which getSubject returns as the set's subject. The group
 * field is an index for IndexedCollection lookups and is excluded from JSON; setUserGroup fires a
 * property change with old and new values.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserGroupPermissionSetConfig extends PermissionSetConfiguration {

	@IndexedCollection.Indexed(true)
	@JsonIgnore
	private UserGroupConfiguration userGroup;

	private static final long serialVersionUID = 1L;

	public UserGroupPermissionSetConfig() {
		super();
	}

	public UserGroupPermissionSetConfig(UserGroupConfiguration userGroup) {
		super();

		// Assigned directly, so construction fires no property change.
		this.userGroup = userGroup;
	}

	/**
	 * @return the userGroup
	 */
	public UserGroupConfiguration getUserGroup() {
		return this.userGroup;
	}

	/**
	 * @param userGroup the userGroup to set
	 */
	public void setUserGroup(UserGroupConfiguration userGroup) {
		PropertyChangeSupport pcs; pcs = this.getPropertyChangeSupport();
		UserGroupConfiguration oldValue;

		oldValue = this.userGroup;
		this.userGroup = userGroup;

		pcs.firePropertyChange(
			"userGroup", oldValue, this.userGroup);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.evleren.panel.lib.admin.model.PermissionSetConfiguration#getSubject()
	 */
	@Override
	public IPermisisonConfigurationSubject getSubject() {
		// Is null when the no-argument constructor was used and no group has been set since.
		return this.userGroup;
	}

}
