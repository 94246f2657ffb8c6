/*
 * Reply that carries a list of call history records back to the requester, filled either through
 * the list constructor or through the setter.
 */
package com.evleren.panel.lib.pbx.request.callhistory;

import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.pbx.model.CallHistoryRecord;

import java.util.List;

public class CallHistoryReply extends Reply {
	private static final long serialVersionUID = -846161494155848370L;
	/**
	 * Null after the no-argument constructor until setCallHistory is called; the list is stored as
	 * given, so later changes to the caller's list show up here.
	 */
	private List<CallHistoryRecord> callHistory;

	public CallHistoryReply() {
		super();
	}

	public CallHistoryReply(List<CallHistoryRecord> callHistory) {
		super();
		this.callHistory = callHistory;
	}

	public List<CallHistoryRecord> getCallHistory() {
		return callHistory;
	}

	public void setCallHistory(List<CallHistoryRecord> callHistory) {
		this.callHistory = callHistory;
	}

}
