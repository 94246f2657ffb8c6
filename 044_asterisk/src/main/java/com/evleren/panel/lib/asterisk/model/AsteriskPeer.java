/*
 * Describes one endpoint on a server, named by its technology type and object name, with its
 * address, registration flag, device state, presence state and the channels currently bound to it.
 * Field setters replace the value and then fire a property change. Bound channels are kept in a
 * set, and each addition or removal is announced as a collection change named boundChannel.
 * translateState turns a numeric device-state code into the State enum that setState takes.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import java.beans.PropertyChangeSupport;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AsteriskPeer extends AsteriskServerObject {

	public static enum State {
		BUSY, INUSE, NOT_INUSE, RINGING, UNAVAILABLE, UNKNOWN
	}

	@IndexedCollection.Indexed(true)
	private String peerName;
	@IndexedCollection.Indexed
	private String type;
	private String objectName;
	private String ip;
	private Integer port;
	private boolean registered;
	private State state;
	private AsteriskPresenceState presenceState;
	private Set<AsteriskChannel> boundChannels;

	private static final long serialVersionUID = 1L;

	public AsteriskPeer() {
	}

	/**
	 * A new peer starts in NOT_INUSE, with no presence state and an empty channel set.
	 */
	public AsteriskPeer(String asteriskServerHashId, String type,
			String objectName, String ip, Integer port, boolean registered) {
		super(asteriskServerHashId);
		this.type = type;
		this.objectName = objectName;
		this.ip = ip;
		this.port = port;
		this.registered = registered;
		this.state = State.NOT_INUSE;
		// Built once here; for example, type SIP and object name 100 give SIP/100. setType and
		// setObjectName do not rebuild it.
		this.peerName = type + "/" + objectName;
		// CopyOnWriteArraySet lets readers iterate while channels are added or removed on other
		// threads, and it ignores a channel added twice.
		this.boundChannels = new CopyOnWriteArraySet<AsteriskChannel>();
	}

	public String getPeerName() {
		return peerName;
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

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String old = this.objectName;
		this.objectName = objectName;
		pcs.firePropertyChange("objectName", old, objectName);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String old = this.ip;
		this.ip = ip;
		pcs.firePropertyChange("ip", old, ip);
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Integer old = this.port;
		this.port = port;
		pcs.firePropertyChange("port", old, port);
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean old = this.registered;
		this.registered = registered;
		pcs.firePropertyChange("registered", old, registered);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		State old = this.state;
		this.state = state;
		pcs.firePropertyChange("state", old, state);
	}
	
	public AsteriskPresenceState getPresenceState() {
		return presenceState;
	}

	public void setPresenceState(AsteriskPresenceState presenceState) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		AsteriskPresenceState old = this.presenceState;
		this.presenceState = presenceState;
		pcs.firePropertyChange("presenceState", old, presenceState);
	}

	public void addBoundChannel(AsteriskChannel asteriskChannel) {
		boundChannels.add(asteriskChannel);
    	// The ADD event fires on every call, even when the set already held the channel and
    	// nothing changed.
    	getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "boundChannel", asteriskChannel);
	}

	public void removeBoundChannel(AsteriskChannel boundChannel) {
		boundChannels.remove(boundChannel);
    	// Likewise, REMOVE fires even when the channel was not in the set.
    	getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "boundChannel", boundChannel);
	}
	
	public Set<AsteriskChannel> getBoundChannels() {
		// Returns the live set, so changes made through it bypass the collection change events.
		return boundChannels;
	}
	
	/**
	 * Codes 0 to 4 map to NOT_INUSE, INUSE, BUSY, UNAVAILABLE and RINGING in that order; any other
	 * value, such as -1 or 9, yields UNKNOWN rather than an error.
	 */
	public static State translateState(int code) {
		switch (code) {
		case 0:
			return State.NOT_INUSE;
		case 1:
			return State.INUSE;
		case 2:
			return State.BUSY;
		case 3:
			return State.UNAVAILABLE;
		case 4:
			return State.RINGING;
		default:
			return State.UNKNOWN;
		}
	}

	@Override
	public String toString() {
		// The presence state and the bound channels are left out of the string.
		return "AsteriskPeer [peerName=" + peerName + ", type=" + type
				+ ", objectName=" + objectName + ", ip=" + ip + ", port="
				+ port + ", registered=" + registered + ", state=" + state
				+ "]";
	}
}
