/*
 * Holds one queue entry as a model object that links an AsteriskQueue with an AsteriskChannel and
 * a joined value, tagged with the server hash id kept by AsteriskServerObject. Each setter reports
 * its change through the inherited property change support, and the channel field carries the
 * IndexedCollection marker.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

public class AsteriskQueueEntry extends AsteriskServerObject {

	private static final long serialVersionUID = 1L;

	private AsteriskQueue asteriskQueue;

	@IndexedCollection.Indexed(true)
	private AsteriskChannel asteriskChannel;
	/**
	 * Starts at -1, which the no-argument constructor leaves in place; the four-argument
	 * constructor overwrites it.
	 */
	private long joined = -1;

	public AsteriskQueueEntry() {
	}

	public AsteriskQueueEntry(String asteriskServerHashId, AsteriskQueue asteriskQueue, AsteriskChannel asteriskChannel, long joined) {
		super(asteriskServerHashId);
		this.asteriskQueue = asteriskQueue;
		this.asteriskChannel = asteriskChannel;
		this.joined = joined;
	}

	public AsteriskQueue getAsteriskQueue() {
		return asteriskQueue;
	}
	public void setAsteriskQueue(AsteriskQueue asteriskQueue) {
		// Arguments are evaluated left to right, so the old field value is read before the
		// assignment, whose result then serves as the new value.
		getPropertyChangeSupport().firePropertyChange("asteriskQueue", this.asteriskQueue, this.asteriskQueue = asteriskQueue);
	}
	public AsteriskChannel getAsteriskChannel() {
		return asteriskChannel;
	}
	public void setAsteriskChannel(AsteriskChannel asteriskChannel) {
		getPropertyChangeSupport().firePropertyChange("asteriskChannel", this.asteriskChannel, this.asteriskChannel = asteriskChannel);
	}
	public  long getJoined() {
		return joined;
	}
	public void setJoined( long joined) {
		getPropertyChangeSupport().firePropertyChange("joined", this.joined, this.joined = joined);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AsteriskQueueEntry [asteriskQueue=");
		builder.append(asteriskQueue);
		builder.append(", asteriskChannel=");
		builder.append(asteriskChannel);
		builder.append(", joined=");
		builder.append(joined);
		builder.append("]");
		return builder.toString();
	}			

}
