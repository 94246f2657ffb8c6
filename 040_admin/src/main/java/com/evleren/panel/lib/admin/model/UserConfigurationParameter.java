/*
 * Key-to-value entry attached to a user configuration, where the value is another model object and
 * the key is the indexed property used by UserConfiguration.addParameter to keep one entry per
 * key. Each setter fires a property change with the old and new values.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class UserConfigurationParameter extends ModelObject {
	
	private static final long serialVersionUID = -3316349921061093441L;
	
	/**
	 * Not indexed; it only links the entry back to its owning user.
	 */
	private UserConfiguration userConfiguration;
	
	@IndexedCollection.Indexed(true)
	private String key;
	
	@IndexedCollection.Indexed
	private ModelObject value;
	
	public UserConfigurationParameter() {
		super();
	}
	
	public UserConfigurationParameter(UserConfiguration user) {
		this.userConfiguration = user;
	}

	public UserConfiguration getUserConfiguration() {
		return userConfiguration;
	}

	public void setUserConfiguration(UserConfiguration user) {
		UserConfiguration oldValue = this.userConfiguration;
		this.userConfiguration = user;
		
		// Fired under the name "user", not "userConfiguration", so listeners must use that name.
		this.getPropertyChangeSupport().firePropertyChange("user", oldValue, user);
	}

	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		String oldValue = this.key;
		this.key = key;
		
		this.getPropertyChangeSupport().firePropertyChange("key", oldValue, key);
	}

	public ModelObject getValue() {
		return value;
	}
	
	public void setValue(ModelObject value) {
		ModelObject oldValue = this.value;
		this.value = value;
		
		this.getPropertyChangeSupport().firePropertyChange("value", oldValue, value);
	}
	
	@Override
	public String toString() {
		// Renders the value through its own toString, or "null" when none is set.
		return "UserConfigurationParameter [key=" + key + ",value=" + value + "]";
	}
}
