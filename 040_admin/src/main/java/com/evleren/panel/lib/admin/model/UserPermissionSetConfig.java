/*
 * Permission set bound to a single user, which getSubject returns as the set's subject. The user
 * field is an index for IndexedCollection lookups and is excluded from JSON; setUser fires a
 * property change with old and new values.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserPermissionSetConfig extends PermissionSetConfiguration {

	@IndexedCollection.Indexed(true)
	@JsonIgnore
	private UserConfiguration user;

	private static final long serialVersionUID = 1L;

	public UserPermissionSetConfig() {
		super();
	}

	public UserPermissionSetConfig(UserConfiguration user) {
		super();

		// Assigned directly, so construction fires no property change.
		this.user = user;
	}

	/**
	 * @return the user
	 */
	public UserConfiguration getUser() {
		return this.user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(UserConfiguration user) {
		PropertyChangeSupport pcs; pcs = this.getPropertyChangeSupport();
		UserConfiguration oldValue;

		oldValue = this.user;
		this.user = user;

		pcs.firePropertyChange(
			"user", oldValue, this.user);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.evleren.panel.lib.admin.model.PermissionSetConfiguration#getSubject()
	 */
	@Override
	public IPermisisonConfigurationSubject getSubject() {
		// Is null when the no-argument constructor was used and no user has been set since.
		return this.user;
	}

}
