package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

/**
 * A channel variable. Channels look their variables up by key; a new value fires a
 * property-change event.
 */
public class AsteriskVariable extends AsteriskServerObject {

	private static final long serialVersionUID = 1L;

	/** Unique within a channel's variables, which are looked up by it. */
	@IndexedCollection.Indexed(true)
	private String key;

	private String value;

	public AsteriskVariable() {
	}

	public AsteriskVariable(final String asteriskServerHashId, final String key, final String value) {
		super(asteriskServerHashId);
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		final String oldValue = this.value;
		this.value = value;
		getPropertyChangeSupport().firePropertyChange("value", oldValue, value);
	}

	@Override
	public String toString() {
		return "AsteriskVariable [key=" + key + ", value=" + value + "]";
	}
}
