package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Represents a channel in the Asterisk system with respect to an extension or
 * agent
 * 
 * 
 */
public class CallSegment extends ModelObject {
	public static enum Type {
		INTERNAL, EXTERNAL
	}

	private static final long serialVersionUID = -1351827909417506087L;

	/*
	 * The call segment type. Defines whether this call segment is an internal
	 * extension one or an external line
	 */
	private Type type;

	/* The caller id of this call segment */
	private CallerId callerId;

	/* The Device with which this call segment is associated */
	@JsonIgnore
	private Device device;

	/*
	 * The DID number to which this call segment is associated - this is the
	 * actual incoming DID number that was dialed by an external call
	 */
	private String did;

	/*
	 * This is a reference to the call segment sharing the same call
	 * transaction. An example of where this is used:
	 * 
	 * 1) Where an extension is in an active call with another extension the
	 * extensions have 2 call segments each, where the one points to the other
	 * 
	 * 2) Where an extension places a call via a line - the line's call segment
	 * point to the extension's call segment and vice-versa
	 */
	@JsonIgnore
	private CallSegment linkedCallSegment;

	/*
	 * This set is a reference to all call segments to which this call segment
	 * is dialing to
	 */
	@JsonIgnore
	private final BaseIndexedCollection<CallSegment> dialingToCallSegments = new BaseIndexedCollection<CallSegment>(
			CallSegment.class);

	/*
	 * This is a reference to a call segment that is dialing to this call
	 * segment. In other words the relation is the opposite of
	 * dialingToCallSegments set
	 */
	@JsonIgnore
	private CallSegment dialingFromCallSegment;

	/* The caller ID of the call segment dialed to */
	@JsonIgnore
	private CallerId dialToCallerId = new CallerId("", "");

	/**
	 * Set of channel variables
	 */
	@JsonIgnore
	private final BaseIndexedCollection<Variable> variables = new BaseIndexedCollection<Variable>(Variable.class);

	/*
	 * Last time an event was propagated to this call segment in
	 * milliseconds
	 */
	@JsonIgnore
	private long lastTimerEventTime = -1;

	/*
	 * The same as lastTimerEventTime - but tracked separately for queue
	 * timing
	 */
	@JsonIgnore
	private long lastQueueTimerEventTime = System.currentTimeMillis();
	
	/* Set to false once a lastQueueTimerEventTime was set */
	private boolean initQueueTimer = true;

	/*
	 * If true lastTimerEventTime and lastQueueTimerEventTime are not updated,
	 * apart from setting their initial values
	 */
	@JsonIgnore
	private boolean haltLastTimerEventTimeUpdate = false;
	private boolean onHold = false;

	/*
	 * True if this call segment is recording
	 */
	private boolean recording = false;

	/* Defines whether the call is incoming or outgoing */
	private boolean incoming = false;

	/* This is set to the timer time when this call segment goes on hold */
	@JsonIgnore
	private long timeHeld = -1;

	/* The external call segment associated with this call segment */
	@JsonIgnore
	private ExtendedCallSegment extendedCallSegment;

	/* A user defined note for this call segment */
	@JsonIgnore
	private String note;

	/* This is set to the last queue to which this call segment was connected */
	@JsonIgnore
	private Queue lastQueue;

	/*
	 * This is set to the caller id of the call segment this call segment
	 * is/was bound to - if this call segment is not bound it equals to a new
	 * CallerId("", "")
	 */
	@JsonIgnore
	private CallerId lastBoundCallerId = new CallerId("", "");

	@JsonIgnore
	private boolean deviceBindingResolved = false;

	@JsonIgnore
	private boolean apiEnabled = false;
	

	/**
	 * Both collections come from their field initialisers, so they exist whichever constructor is
	 * used. lastQueueTimerEventTime starts at construction time, while lastTimerEventTime starts
	 * at -1, meaning not yet set.
	 */
	public CallSegment() {
	}

	public CallSegment(Type type, CallerId callerId, Device device, String did) {
		this.type = type;
		this.callerId = callerId;
		this.device = device;
		this.did = did;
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

	public CallerId getCallerId() {
		return callerId;
	}

	public void setCallerId(CallerId callerId) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		CallerId oldValue = this.callerId;
		this.callerId = callerId;
		pcs.firePropertyChange("callerId", oldValue, callerId);
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String oldValue = this.did;
		this.did = did;
		pcs.firePropertyChange("did", oldValue, did);
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Device oldValue = this.device;
		this.device = device;
		pcs.firePropertyChange("device", oldValue, device);
	}

	public CallSegment getLinkedCallSegment() {
		return linkedCallSegment;
	}

	/**
	 * Stamps both segments with the current time before the link is stored, but only for a
	 * non-null link. Passing null clears the reference and leaves the timers and lastBoundCallerId
	 * as they were. The other segment's linkedCallSegment is not set here, so callers link both
	 * sides.
	 */
	public void setLinkedCallSegment(CallSegment linkedCallSegment) {
		if (linkedCallSegment != null) {
			setLastTimerEventTime(System.currentTimeMillis());
			linkedCallSegment.setLastTimerEventTime(System.currentTimeMillis());
		}

		PropertyChangeSupport pcs = getPropertyChangeSupport();
		CallSegment oldValue = this.linkedCallSegment;
		this.linkedCallSegment = linkedCallSegment;
		pcs.firePropertyChange("linkedCallSegment", oldValue, linkedCallSegment);

		// Set after the change event, so "linkedCallSegment" listeners still read the previous
		// bound caller id.
		if (linkedCallSegment != null) {
			setLastBoundCallerId(linkedCallSegment.getCallerId());
		}
	}

	/**
	 * Always stamps this segment, and the target only when it is non-null. A non-null target marks
	 * this segment as outgoing and records the target's caller id. The target's
	 * dialingFromCallSegment is not set here.
	 */
	public void addDialingToCallSegment(CallSegment dialingToCallSegment) {
		setLastTimerEventTime(System.currentTimeMillis());

		if (dialingToCallSegment != null) {
			dialingToCallSegment.setLastTimerEventTime(System
					.currentTimeMillis());
		}

		dialingToCallSegments.add(dialingToCallSegment);
		getCollectionChangeSupport().fireCollectionChange(
				CollectionChangeEvent.Type.ADD, "dialingToCallSegment",
				dialingToCallSegment);

		if (dialingToCallSegment != null) {
			setIncoming(false);
			setLastBoundCallerId(dialingToCallSegment.getCallerId());
		}
	}

	public IndexedCollection<CallSegment> getDialingToCallSegments() {
		return dialingToCallSegments;
	}

	public CallerId getDialToCallerId() {
		return dialToCallerId;
	}

	public void setDialToCallerId(CallerId dialToCallerId) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		CallerId oldValue = this.dialToCallerId;
		this.dialToCallerId = dialToCallerId;
		pcs.firePropertyChange("dialToCallerId", oldValue, dialToCallerId);
	}

	/**
	 * Fires REMOVE only when a segment with the same id is indexed; a null argument throws
	 * NullPointerException. Removal sets initQueueTimer again, so the next accepted timer update
	 * also moves the queue timer.
	 */
	public void removeDialingToCallSegment(CallSegment dialingToCallSegment) {
		if (dialingToCallSegments
				.containsIndex("id", dialingToCallSegment.getId())) {
			
			// Resets the initial Queue timer
			initQueueTimer = true;
			getCollectionChangeSupport().fireCollectionChange(
					CollectionChangeEvent.Type.REMOVE, "dialingToCallSegment",
					dialingToCallSegments.remove(dialingToCallSegment));
		}
	}

	public CallSegment getDialingFromCallSegment() {
		return dialingFromCallSegment;
	}

	/**
	 * Stamps this segment even when the argument is null, unlike setLinkedCallSegment. A non-null
	 * source marks this segment as incoming and records its caller id. Null clears the reference
	 * but leaves incoming and lastBoundCallerId unchanged.
	 */
	public void setDialingFromCallSegment(CallSegment dialingFromCallSegment) {
		setLastTimerEventTime(System.currentTimeMillis());
		if (dialingFromCallSegment != null) {
			dialingFromCallSegment.setLastTimerEventTime(System
					.currentTimeMillis());
		}

		PropertyChangeSupport pcs = getPropertyChangeSupport();
		CallSegment oldValue = this.dialingFromCallSegment;
		this.dialingFromCallSegment = dialingFromCallSegment;
		pcs.firePropertyChange("dialingFromCallSegment", oldValue,
				dialingFromCallSegment);

		if (dialingFromCallSegment != null) {
			setIncoming(true);
			setLastBoundCallerId(dialingFromCallSegment.getCallerId());
		}
	}

	public IndexedCollection<Variable> getVariables() {
		return variables;
	}

	public void addVariable(Variable variable) {
		variables.add(variable);
		getCollectionChangeSupport().fireCollectionChange(
				CollectionChangeEvent.Type.ADD, "variable", variable);
	}

	public void removeVariable(Variable variable) {
		if (variables.containsIndex("id", variable.getId())) {
			getCollectionChangeSupport().fireCollectionChange(
					CollectionChangeEvent.Type.REMOVE, "variable",
					variables.remove(variable));
		}
	}

	public boolean isHaltLastTimerEventTimeUpdate() {
		return haltLastTimerEventTimeUpdate;
	}

	/**
	 * Turning this on freezes both timers once they hold a value. Turning it off later does not
	 * replay the skipped updates.
	 */
	public void setHaltLastTimerEventTimeUpdate(
			boolean haltLastTimerEventTimeUpdate) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean oldValue = this.haltLastTimerEventTimeUpdate;
		this.haltLastTimerEventTimeUpdate = haltLastTimerEventTimeUpdate;
		pcs.firePropertyChange("haltLastTimerEventTimeUpdate", oldValue,
				haltLastTimerEventTimeUpdate);
	}

	public long getLastTimerEventTime() {
		return lastTimerEventTime;
	}

	public long getLastQueueTimerEventTime() {
		return lastQueueTimerEventTime;
	}

	/**
	 * Accepts the value while updates are not halted, or while initQueueTimer is set (initially
	 * and after removeDialingToCallSegment) even when halted. Every accepted value clears
	 * initQueueTimer.
	 */
	public void setLastQueueTimerEventTime(long lastQueueTimerEventTime) {
		if (!haltLastTimerEventTimeUpdate || initQueueTimer == true) {
			initQueueTimer = false;
			PropertyChangeSupport pcs = getPropertyChangeSupport();
			Long oldValue = this.lastQueueTimerEventTime;
			this.lastQueueTimerEventTime = lastQueueTimerEventTime;
			pcs.firePropertyChange("lastQueueTimerEventTime", oldValue,
					lastQueueTimerEventTime);
		}
	}

	/**
	 * The first value is always taken because -1 marks an unset timer; after that, values are
	 * taken only while updates are not halted. For example, with halting on,
	 * setLastTimerEventTime(5000) on a new segment sets both timers to 5000, and a following call
	 * with 6000 changes neither.
	 */
	public void setLastTimerEventTime(long lastTimerEventTime) {
		if (!haltLastTimerEventTimeUpdate || this.lastTimerEventTime == -1) {
			
			// The queue timer follows only the first accepted update after a reset; later calls
			// move lastTimerEventTime alone. It is set before this field, so its change event
			// fires first.
			if (initQueueTimer == true) {
				// Set the initial Queue timer	
				setLastQueueTimerEventTime(lastTimerEventTime);
			}
			
			PropertyChangeSupport pcs = getPropertyChangeSupport();
			Long oldValue = this.lastTimerEventTime;
			this.lastTimerEventTime = lastTimerEventTime;
			pcs.firePropertyChange("lastTimerEventTime", oldValue,
					lastTimerEventTime);
		}
	}

	public boolean isOnHold() {
		return onHold;
	}

	public void setOnHold(boolean onHold) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean oldValue = this.onHold;
		this.onHold = onHold;
		pcs.firePropertyChange("onHold", oldValue, onHold);
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean oldValue = this.recording;
		this.recording = recording;
		pcs.firePropertyChange("recording", oldValue, recording);
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean oldValue = this.incoming;
		this.incoming = incoming;
		pcs.firePropertyChange("incoming", oldValue, incoming);
	}

	public long getTimeHeld() {
		return timeHeld;
	}

	public void setTimeHeld(long timeHeld) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Long oldValue = this.timeHeld;
		this.timeHeld = timeHeld;
		pcs.firePropertyChange("timeHeld", oldValue, timeHeld);
	}

	public ExtendedCallSegment getExtendedCallSegment() {
		return extendedCallSegment;
	}

	/**
	 * Stamps the timer before storing the new value, also when clearing it with null.
	 */
	public void setExtendedCallSegment(
			ExtendedCallSegment extendedCallSegment) {
		setLastTimerEventTime(System.currentTimeMillis());
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		ExtendedCallSegment oldValue = this.extendedCallSegment;
		this.extendedCallSegment = extendedCallSegment;
		pcs.firePropertyChange("extendedCallSegment", oldValue,
				extendedCallSegment);
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String oldValue = this.note;
		this.note = note;
		pcs.firePropertyChange("note", oldValue, note);
	}

	public Queue getLastQueue() {
		return lastQueue;
	}

	public void setLastQueue(Queue lastQueue) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Queue oldValue = this.lastQueue;
		this.lastQueue = lastQueue;
		pcs.firePropertyChange("lastQueue", oldValue, lastQueue);
	}

	public CallerId getLastBoundCallerId() {
		return lastBoundCallerId;
	}

	public void setLastBoundCallerId(CallerId lastBoundCallerId) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		CallerId oldValue = this.lastBoundCallerId;
		this.lastBoundCallerId = lastBoundCallerId;
		pcs.firePropertyChange("lastBoundCallerId", oldValue, lastBoundCallerId);
	}

	public boolean isDeviceBindingResolved() {
		return deviceBindingResolved;
	}

	public void setDeviceBindingResolved(boolean deviceBindingResolved) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean oldValue = this.deviceBindingResolved;
		this.deviceBindingResolved = deviceBindingResolved;
		pcs.firePropertyChange("deviceBindingResolved", oldValue,
				deviceBindingResolved);
	}
	
	public boolean isApiEnabled() {
		return apiEnabled;
	}

	public void setApiEnabled(boolean apiEnabled) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean oldValue = this.apiEnabled;
		this.apiEnabled = apiEnabled;
		pcs.firePropertyChange("apiEnabled", oldValue,
				apiEnabled);
	}

	/**
	 * A null device prints as "null" rather than throwing.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(getId());
		builder.append(", device=");
		builder.append(device == null ? "null" : device.getName());
		builder.append(", callerId=");
		builder.append(callerId);
		builder.append(", recording=");
		builder.append(recording);
		builder.append("]");
		return builder.toString();
	}

}
