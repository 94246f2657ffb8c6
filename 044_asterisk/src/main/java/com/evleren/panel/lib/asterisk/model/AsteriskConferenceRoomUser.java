/*
 * Models one participant of a conference room on a given server: its user id, the channel it
 * joined on, its room, and flags for muted, talking and entry time. Each setter stores the new
 * value first and then reports the old and new values through the PropertyChangeSupport from the
 * base class. Listeners that read the object during the event therefore already see the update.
 * PropertyChangeSupport skips events whose old and new values are equal and non-null, so setting a
 * field to its current value notifies no one.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import java.beans.PropertyChangeSupport;

public class AsteriskConferenceRoomUser extends AsteriskServerObject {
	private AsteriskConferenceRoom asteriskConferenceRoom;
	@IndexedCollection.Indexed(true)
	private String userId;
	@IndexedCollection.Indexed(true)
	private AsteriskChannel asteriskChannel;
	private boolean muted;
	private long entryTime;
	private boolean talking;

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves every field at its default (null, false or 0) and passes nothing to the base class,
	 * unlike the other constructor, which hands on the server hash id.
	 */
	public AsteriskConferenceRoomUser() {
	}

	/**
	 * The room and channel are not taken here; they stay null until their setters are called.
	 */
	public AsteriskConferenceRoomUser(String asteriskServerHashId,
			String userId, boolean muted, long entryTime, boolean talking) {
		super(asteriskServerHashId);
		this.userId = userId;
		this.muted = muted;
		this.entryTime = entryTime;
		this.talking = talking;
	}

	public AsteriskConferenceRoom getAsteriskConferenceRoom() {
		return asteriskConferenceRoom;
	}

	public void setAsteriskConferenceRoom(
			AsteriskConferenceRoom asteriskConferenceRoom) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		AsteriskConferenceRoom old = this.asteriskConferenceRoom;
		this.asteriskConferenceRoom = asteriskConferenceRoom;
		pcs.firePropertyChange("asteriskConferenceRoom", old,
				asteriskConferenceRoom);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String old = this.userId;
		this.userId = userId;
		pcs.firePropertyChange("userId", old, userId);
	}

	public AsteriskChannel getAsteriskChannel() {
		return asteriskChannel;
	}

	public void setAsteriskChannel(AsteriskChannel asteriskChannel) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		AsteriskChannel old = this.asteriskChannel;
		this.asteriskChannel = asteriskChannel;
		pcs.firePropertyChange("asteriskChannel", old, asteriskChannel);

	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean old = this.muted;
		this.muted = muted;
		pcs.firePropertyChange("muted", old, muted);
	}

	public long getEntryTime() {
		return entryTime;
	}

	public void setEntryTime(long entryTime) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		// The old value is boxed to Long so both event values compare as Long; setting 5000 when
		// the field already holds 5000 fires nothing.
		Long old = this.entryTime;
		this.entryTime = entryTime;
		pcs.firePropertyChange("entryTime", old, entryTime);
	}

	public boolean isTalking() {
		return talking;
	}

	public void setTalking(boolean talking) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean old = this.talking;
		this.talking = talking;
		pcs.firePropertyChange("talking", old, talking);
	}

	@Override
	public String toString() {
		// The user id is printed under the label userNum, and the room is left out of the string.
		return "AsteriskConferenceRoomUser [userNum=" + userId
				+ ", asteriskChannel=" + asteriskChannel + ", muted=" + muted
				+ ", entryTime=" + entryTime + ", talking=" + talking + "]";
	}
}
