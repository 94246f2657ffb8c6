/*
 * Carries one CallHistoryRecord as the payload of a communication Event. The record is set by the
 * constructor or the setter, and the no-argument form leaves it null until setCallHistoryRecord is
 * called.
 */
package com.evleren.panel.lib.pbx.event.callhistory;

import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.pbx.model.CallHistoryRecord;

/**
 * 
 * This event is sent when a new call history record is generated
 * 
 */
public class CallHistoryEvent extends Event {

	private static final long serialVersionUID = 8336503933323414430L;
	public static final String EVENT_ID_PREFIX = "com.evleren.panel.pbx.callhistory.new_call_history_event-";

	/* The call history record */
	private CallHistoryRecord callHistoryRecord;

	public CallHistoryEvent() {
	}

	public CallHistoryEvent(CallHistoryRecord callHistoryRecord) {
		// Runs the parent Event constructor first, then stores the record by reference.
		super();
		this.callHistoryRecord = callHistoryRecord;
	}

	public CallHistoryRecord getCallHistoryRecord() {
		return callHistoryRecord;
	}

	public void setCallHistoryRecord(CallHistoryRecord callHistoryRecord) {
		this.callHistoryRecord = callHistoryRecord;
	}

}
