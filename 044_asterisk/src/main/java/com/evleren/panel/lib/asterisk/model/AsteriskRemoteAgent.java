/*
 * Extends RemoteAgent with one freePBX flag, whose setter reports changes through the inherited
 * property change support; toString shows the flag together with the identifier and type read
 * through the superclass getters.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.admin.model.RemoteAgent;

public class AsteriskRemoteAgent extends RemoteAgent {

	private static final long serialVersionUID = 7524738035559188730L;

	private boolean freePBX;

	/**
	 * Protected, so only subclasses and classes in this package can build an instance without
	 * arguments.
	 */
	protected AsteriskRemoteAgent() {
	}

	public AsteriskRemoteAgent(String identifier, String type, boolean freePBX) {
		super(identifier, type);
		this.freePBX = freePBX;
	}

	public boolean isFreePBX() {
		return freePBX;
	}
	public void setFreePBX(boolean freePBX) {
		getPropertyChangeSupport().firePropertyChange("freePBX", this.freePBX, this.freePBX = freePBX);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AsteriskRemoteAgent [freePBX=");
		builder.append(freePBX);
		builder.append(", identifier=");
		builder.append(getIdentifier());
		builder.append(", type=");
		builder.append(getType());
		builder.append("]");
		return builder.toString();
	}

}
