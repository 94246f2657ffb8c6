/*
 * Adds seven conference room options, all off by default, to the base conference room
 * configuration. Each setter stores its flag and then fires a property change named after the
 * field. getRoomOptionsString reads all seven flags and turns them into a string of option
 * letters, so a flag change shows up the next time the string is built. Both constructors set no
 * options; the three-argument form only hands id, name and identifier to the superclass.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskUserConfRoomConfiguration extends AsteriskConfRoomConfiguration {
	private static final long serialVersionUID = 1L;

	/**
	 * With every flag false, a new instance gives the options string "d".
	 */
	private boolean announceUserCount = false;
	private boolean announceUserJoin = false;
	private boolean musicOnHold = false;
	/**
	 * Reflected by the quiet-mode letter "q" in getRoomOptionsString.
	 */
	private boolean disableJoinNotification = false;
	private boolean exitRoomViaPoundKey = false;
	private boolean record = false;
	private boolean presentMenuViaStarKey = false;

	/**
	 * Leaves every option false and sets nothing on the superclass from here.
	 */
	public AsteriskUserConfRoomConfiguration() {

	}

	/**
	 * Only the base fields are set; every room option stays false until its setter is called.
	 */
	public AsteriskUserConfRoomConfiguration(String id, String name, String identifier) {
		super(id, name, identifier);
	}

	public boolean isAnnounceUserCount() {
		return announceUserCount;
	}

	/**
	 * Each setter follows the same order: read the old value, assign the new one, then fire the
	 * event, so listeners see the updated state.
	 */
	public void setAnnounceUserCount(boolean announceUserCount) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		boolean old = this.announceUserCount;
		this.announceUserCount = announceUserCount;
		pcs.firePropertyChange("announceUserCount", old, announceUserCount);
	}

	public boolean isAnnounceUserJoin() {
		return announceUserJoin;
	}

	public void setAnnounceUserJoin(boolean announceUserJoin) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		boolean old = this.announceUserJoin;
		this.announceUserJoin = announceUserJoin;
		pcs.firePropertyChange("announceUserJoin", old, announceUserJoin);
	}

	public boolean isMusicOnHold() {
		return musicOnHold;
	}

	public void setMusicOnHold(boolean musicOnHold) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		boolean old = this.musicOnHold;
		this.musicOnHold = musicOnHold;
		pcs.firePropertyChange("musicOnHold", old, musicOnHold);
	}

	public boolean isDisableJoinNotification() {
		return disableJoinNotification;
	}

	/**
	 * The event name is "disableJoinNotification", while the flag shows up in the options string
	 * as the letter "q".
	 */
	public void setDisableJoinNotification(boolean disableJoinNotification) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		boolean old = this.disableJoinNotification;
		this.disableJoinNotification = disableJoinNotification;
		pcs.firePropertyChange("disableJoinNotification", old, disableJoinNotification);
	}

	public boolean isExitRoomViaPoundKey() {
		return exitRoomViaPoundKey;
	}

	/**
	 * This flag becomes "p" in the options string, placed before "q" even though its field is
	 * declared after the q flag.
	 */
	public void setExitRoomViaPoundKey(boolean exitRoomViaPoundKey) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		boolean old = this.exitRoomViaPoundKey;
		this.exitRoomViaPoundKey = exitRoomViaPoundKey;
		pcs.firePropertyChange("exitRoomViaPoundKey", old, exitRoomViaPoundKey);
	}

	public boolean isRecord() {
		return record;
	}

	public void setRecord(boolean record) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		boolean old = this.record;
		this.record = record;
		pcs.firePropertyChange("record", old, record);
	}

	public boolean isPresentMenuViaStarKey() {
		return presentMenuViaStarKey;
	}

	/**
	 * This flag becomes "s", the last letter the options string can hold.
	 */
	public void setPresentMenuViaStarKey(boolean presentMenuViaStarKey) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		boolean old = this.presentMenuViaStarKey;
		this.presentMenuViaStarKey = presentMenuViaStarKey;
		pcs.firePropertyChange("presentMenuViaStarKey", old, presentMenuViaStarKey);
	}

	// Builds the conference room option flags from the enabled settings
	public String getRoomOptionsString() {
		// "d" is always written first, so the result is never empty. The other letters follow in a
		// fixed order c, i, M, p, q, r, s. For example, announceUserCount plus record gives "dcr",
		// and every flag on gives "dciMpqrs".
		StringBuilder result = new StringBuilder();
		result.append("d");
		result.append(this.announceUserCount ? "c" : "");
		result.append(this.announceUserJoin ? "i" : "");
		result.append(this.musicOnHold ? "M" : "");
		// The letters come out in the order they are appended, not in the order the fields are
		// declared, so moving these lines changes the output order.
		result.append(this.exitRoomViaPoundKey ? "p" : "");
		result.append(this.disableJoinNotification ? "q" : "");
		result.append(this.record ? "r" : "");
		result.append(this.presentMenuViaStarKey ? "s" : "");
		return result.toString();
	}
}
