/*
 * Describes a call segment in which one extension barges into a call, holding the barging
 * extension and the barge mode and firing a property change when either changes. Its caller ID is
 * not stored but built from the barging extension.
 */
package com.evleren.panel.lib.pbx.model;

import java.beans.PropertyChangeSupport;

/**
 * Represents a barged call segment. This is a special type of call segment.
 * 
 */
public class BargerCallSegment extends ExtendedCallSegment {

	public enum Type {
		MUTE, WHISPER, BROADCAST
	}

	/* The extension which is actually doing the barging */
	private Extension bargie;

	private Type type;

	private static final long serialVersionUID = 1L;

	public BargerCallSegment() {
	}

	public BargerCallSegment(Extension bargie, Type type) {
		// Passes null as the parent's single constructor argument.
		super(null);
		this.bargie = bargie;
		this.type = type;
	}

	public Extension getBargie() {
		return bargie;
	}

	public void setBargie(Extension bargie) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Extension oldValue = this.bargie;
		this.bargie = bargie;
		pcs.firePropertyChange("bargie", oldValue, bargie);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Type oldValue = this.type;
		this.type = type;
		pcs.firePropertyChange("type", oldValue, type);
	}

	@Override
	public CallerId getCallerId() {
		return new CallerId("Barged Call", bargie.getExtensionNumber());
	}

}
