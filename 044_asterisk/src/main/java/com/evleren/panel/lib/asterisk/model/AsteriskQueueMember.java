/*
 * Describes one member of an Asterisk queue as a model object: the queue it belongs to, a State,
 * location, name, penalty, calls taken, last call time and paused and dynamic flags, plus the
 * server hash id from AsteriskServerObject. Every setter reports its change through the inherited
 * property change support, and the location field carries the IndexedCollection marker.
 * translateState turns an integer state code into a State so the state field can be filled from a
 * numeric source.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

public class AsteriskQueueMember extends AsteriskServerObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Constants are declared in the same order as the codes 0 to 8 that translateState maps to
	 * them.
	 */
	public enum State { 
		UNKNOWN,
		NOT_INUSE,
		INUSE, 
		BUSY,
		INVALID,
		UNAVAILABLE,
		RINGING,
		RINGINUSE,
		ONHOLD
	}

	private AsteriskQueue asteriskQueue;

	private State state;

	@IndexedCollection.Indexed(true)
	private String location;

	private String name;
	private int penalty;
	private int callsTaken;
	private long lastCallTime;
	private boolean paused;
	private boolean dynamic;

	public AsteriskQueueMember() {
	}

	public AsteriskQueueMember(String asteriskServerHashId, AsteriskQueue asteriskQueue, State state, String location, String name, int penalty, int callsTaken, long lastCallTime, boolean paused, boolean dynamic) {
		super(asteriskServerHashId);
		this.asteriskQueue = asteriskQueue;
		this.state = state;
		this.location = location;
		this.name = name;
		this.penalty = penalty;
		this.callsTaken = callsTaken;
		this.lastCallTime = lastCallTime;
		this.paused = paused;
		this.dynamic = dynamic;
	}

	public AsteriskQueue getAsteriskQueue() {
		return asteriskQueue;
	}
	public void setAsteriskQueue(AsteriskQueue asteriskQueue) {
		// The old value is read before the assignment runs, so listeners get the previous and the
		// new value in that order; the other setters follow the same pattern.
		getPropertyChangeSupport().firePropertyChange("asteriskQueue", this.asteriskQueue, this.asteriskQueue = asteriskQueue);
	}
	public State getState() {
		return state;
	}
	public void setState(State state) {
		getPropertyChangeSupport().firePropertyChange("state", this.state, this.state = state);
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		getPropertyChangeSupport().firePropertyChange("location", this.location, this.location = location);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		getPropertyChangeSupport().firePropertyChange("name", this.name, this.name = name);
	}
	public int getPenalty() {
		return penalty;
	}
	public void setPenalty(int penalty) {
		getPropertyChangeSupport().firePropertyChange("penalty", this.penalty, this.penalty = penalty);
	}
	public int getCallsTaken() {
		return callsTaken;
	}
	public void setCallsTaken(int callsTaken) {
		getPropertyChangeSupport().firePropertyChange("callsTaken", this.callsTaken, this.callsTaken = callsTaken);
	}
	public  long getLastCallTime() {
		return lastCallTime;
	}
	public void setLastCallTime( long lastCallTime) {
		getPropertyChangeSupport().firePropertyChange("lastCallTime", this.lastCallTime, this.lastCallTime = lastCallTime);
	}
	public boolean isPaused() {
		return paused;
	}
	public void setPaused(boolean paused) {
		getPropertyChangeSupport().firePropertyChange("paused", this.paused, this.paused = paused);
	}
	public boolean isDynamic() {
		return dynamic;
	}
	public void setDynamic(boolean dynamic) {
		getPropertyChangeSupport().firePropertyChange("dynamic", this.dynamic, this.dynamic = dynamic);
	}

	/**
	 * Maps codes 0 to 8 onto the constants in declaration order, so 0 gives UNKNOWN, 5 gives
	 * UNAVAILABLE and 8 gives ONHOLD.
	 */
	public static State translateState(int stateCode) {
		switch(stateCode) {
		case 0:
			return State.UNKNOWN;
		case 1:
			return State.NOT_INUSE;
		case 2:
			return State.INUSE;
		case 3:
			return State.BUSY;
		case 4:
			return State.INVALID;
		case 5:
			return State.UNAVAILABLE;
		case 6:
			return State.RINGING;
		case 7:
			return State.RINGINUSE;
		case 8:
			return State.ONHOLD;
		}
		// Any code outside 0 to 8, such as -1 or 9, falls through to null rather than UNKNOWN, so
		// setState can receive null from this method.
		return null;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AsteriskQueueMember [asteriskQueue=");
		builder.append(asteriskQueue);
		builder.append(", state=");
		builder.append(state);
		builder.append(", location=");
		builder.append(location);
		builder.append(", name=");
		builder.append(name);
		builder.append(", penalty=");
		builder.append(penalty);
		builder.append(", callsTaken=");
		builder.append(callsTaken);
		builder.append(", lastCallTime=");
		builder.append(lastCallTime);
		builder.append(", paused=");
		builder.append(paused);
		builder.append(", dynamic=");
		builder.append(dynamic);
		builder.append("]");
		return builder.toString();
	}
}
