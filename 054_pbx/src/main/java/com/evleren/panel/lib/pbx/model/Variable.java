/*
 * Holds one key and value of a call segment as a model object. Each setter reports its change to
 * the property listeners of the ModelObject base, under the property name "key" or "value".
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * A channel variable of a call segment; a segment holds at most one variable per key.
 */
public class Variable extends ModelObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Marks the key as the indexed field, the one a segment's variable collection is searched by,
	 * as in get("key", ...).
	 */
	@IndexedCollection.Indexed(true)
	private String key;

	private String value;

	public Variable() {
		super();
	}

	public Variable(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The old key is read before the assignment so the event carries both values.
	 * PropertyChangeSupport sends nothing when the old and new values are equal and not null, so
	 * setting the same key again is silent.
	 */
	public void setKey(String key) {
		PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		String oldKey = this.key;
		this.key = key;
		propertyChangeSupport.firePropertyChange("key", oldKey, key);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		String oldValue = this.value;
		this.value = value;
		propertyChangeSupport.firePropertyChange("value", oldValue, value);
	}

	@Override
	public String toString() {
		return "Variable [key=" + key + ", value=" + value + "]";
	}
}
