/*
 * Links a user configuration to one Asterisk extension configuration. Either constructor can be
 * used; the two-argument form sets both fields without events, and afterwards each setter fires a
 * property change for its own field. The user field is annotated as indexed with true and the
 * extension field with false.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserExtensionConfiguration extends ModelObject {
	/**
	 * This serialVersionUID is fixed, so data saved by Java serialization stays readable only
	 * while this value is kept.
	 */
	private static final long serialVersionUID = -8948862467802416696L;
	@IndexedCollection.Indexed(true)
	private UserConfiguration user;
	@IndexedCollection.Indexed(false)
	private AsteriskExtensionConfiguration extension;

	/**
	 * Leaves both user and extension null until their setters are called.
	 */
	public UserExtensionConfiguration() {
	}

	public UserExtensionConfiguration(UserConfiguration user, AsteriskExtensionConfiguration extension) {
		this.user = user;
		this.extension = extension;
	}

	public UserConfiguration getUser() {
		return this.user;
	}

	/**
	 * Replacing the user fires "user" with the old and new values; the same user instance fires
	 * nothing.
	 */
	public void setUser(UserConfiguration user) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		UserConfiguration old = this.user;
		this.user = user;
		pcs.firePropertyChange("user", old, user);
	}

	public AsteriskExtensionConfiguration getExtension() {
		return this.extension;
	}

	/**
	 * Replacing the extension fires "extension" with the old and new values.
	 */
	public void setExtension(AsteriskExtensionConfiguration extension) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		AsteriskExtensionConfiguration old = this.extension;
		this.extension = extension;
		pcs.firePropertyChange("extension", old, extension);
	}
}
