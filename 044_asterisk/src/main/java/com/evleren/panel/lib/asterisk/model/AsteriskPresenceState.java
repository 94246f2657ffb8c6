/*
 * Carries one presence reading: a name, a type, a free-text note and a timestamp. It extends
 * ModelObject directly rather than the server object base, so it has no server hash id. Its
 * setters still report changes the same way, storing the value first and then firing a property
 * change.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Map;

public class AsteriskPresenceState extends ModelObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String note;
	private long timestamp;

    public static Map<String, Boolean> indexedProperties;
	
	/**
	 * Leaves all fields null or zero.
	 */
	public AsteriskPresenceState() {
		super();
	}

	/**
	 * Sets the fields directly, so building an instance fires no property change.
	 */
	public AsteriskPresenceState(String name, String type, String note, long timestamp) {
		this.name = name;
		this.type = type;
		this.note = note;
		this.timestamp = timestamp;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String old = this.name;
		this.name = name;
		pcs.firePropertyChange("name", old, name);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String old = this.type;
		this.type = type;
		pcs.firePropertyChange("type", old, type);
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String old = this.note;
		this.note = note;
		pcs.firePropertyChange("note", old, note);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		// Boxed to Long so that an equal timestamp compares equal and no event fires.
		Long old = this.timestamp;
		this.timestamp = timestamp;
		pcs.firePropertyChange("timestamp", old, timestamp);
	}

	@Override
	public String toString() {
		return "AsteriskPresenceState [name=" + name + ", type=" + type + ", note=" + note + ", timestamp=" + timestamp + "]";
	}
}
