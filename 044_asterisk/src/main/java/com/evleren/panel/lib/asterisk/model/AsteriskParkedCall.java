/*
 * Represents one call held in a parking lot: the lot key, the parked channel, the peer that parked
 * it, and the time parked and timeout values. The full constructor fixes the owning parking lot,
 * which has a getter but no setter. The other fields can change later through setters that update
 * the field and then fire a property change named after it.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import java.beans.PropertyChangeSupport;

public class AsteriskParkedCall extends AsteriskServerObject {

	private AsteriskParkingLot asteriskParkingLot;
	@IndexedCollection.Indexed(true)
	private String lot;
	@IndexedCollection.Indexed(true)
	private AsteriskChannel asteriskChannel;
	private AsteriskPeer parkedBy;
	private long timeParked;
	private long timeout;

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps every field at its default, so the owning lot stays null and there is no setter to
	 * fill it in.
	 */
	public AsteriskParkedCall() {
	}

	public AsteriskParkedCall(AsteriskParkingLot asteriskParkingLot,
			String asteriskServerHashId, String lot,
			AsteriskChannel asteriskChannel, AsteriskPeer parkedBy,
			long timeParked, long timeout) {
		super(asteriskServerHashId);
		this.asteriskParkingLot = asteriskParkingLot;
		this.lot = lot;
		this.asteriskChannel = asteriskChannel;
		this.parkedBy = parkedBy;
		this.timeParked = timeParked;
		this.timeout = timeout;
	}
	
	public AsteriskParkingLot getAsteriskParkingLot() {
		return asteriskParkingLot;
	}

	public String getLot() {
		return lot;
	}

	public void setLot(String lot) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String old = this.lot;
		this.lot = lot;
		pcs.firePropertyChange("lot", old, lot);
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

	public AsteriskPeer getParkedBy() {
		return parkedBy;
	}

	public void setParkedBy(AsteriskPeer parkedBy) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		AsteriskPeer old = this.parkedBy;
		this.parkedBy = parkedBy;
		pcs.firePropertyChange("parkedBy", old, parkedBy);
	}

	public long getTimeParked() {
		return timeParked;
	}

	public void setTimeParked(long timeParked) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		// Boxing the old value keeps both event values as Long, so an unchanged time, such as 30
		// set over 30, raises no event.
		Long old = this.timeParked;
		this.timeParked = timeParked;
		pcs.firePropertyChange("timeParked", old, timeParked);
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Long old = this.timeout;
		this.timeout = timeout;
		pcs.firePropertyChange("timeout", old, timeout);
	}
	
	@Override
	public String toString() {
		// The owning parking lot is not printed; the channel and the peer appear through their own
		// string forms, or as null.
		return "AsteriskParkedCall [lot=" + lot + ", asteriskChannel=" + asteriskChannel + ", parkedBy=" + parkedBy + ", timeParked=" + timeParked + ", timeout=" + timeout + "]";
	}
}
