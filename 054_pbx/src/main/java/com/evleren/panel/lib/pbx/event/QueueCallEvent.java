/*
 * Extends the queue event with one queued call. The constructor stores the call segment's queue
 * position, id, caller id name and number, and DID as properties, and the accessors read or
 * replace them.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.QueueCallSegment;

public abstract class QueueCallEvent extends QueueEvent {
	private static final long serialVersionUID = -5717118263139225863L;

	public QueueCallEvent(String type, String coreServerId, Queue queue, CallSegment callSegment) {
		super(type, coreServerId, queue);
		// The segment's extended segment must be a QueueCallSegment, or a ClassCastException is
		// thrown. If it is null, the cast passes and the getPosition call throws a
		// NullPointerException.
		QueueCallSegment queueCallSegment = (QueueCallSegment) callSegment.getExtendedCallSegment();
		properties.put("position", queueCallSegment.getPosition());
		properties.put("callSegmentId", callSegment.getId());
		properties.put("callerIdName", callSegment.getCallerId().getName());
		properties.put("callerIdNumber", callSegment.getCallerId().getNumber());
		properties.put("did", callSegment.getDid());
	}

	public String getCallSegmentId() {
		return (String) properties.get("callSegmentId");
	}

	public void setCallSegmentId(String callSegmentId) {
		properties.put("callSegmentId", callSegmentId);
	}

	public String getCallerIdName() {
		return (String) properties.get("callerIdName");
	}

	public void setCallerIdName(String callerIdName) {
		properties.put("callerIdName", callerIdName);
	}

	public String getCallerIdNumber() {
		return (String) properties.get("callerIdNumber");
	}

	public void setCallerIdNumber(String callerIdNumber) {
		properties.put("callerIdNumber", callerIdNumber);
	}

	public int getPosition() {
		// The cast unboxes the stored object, so a null position throws a NullPointerException and
		// a non-Integer value throws a ClassCastException.
		return (int) properties.get("position");
	}

	public void setPosition(int position) {
		properties.put("position", position);
	}

	public String getDid() {
		return (String) properties.get("did");
	}

	public void setDid(String did) {
		properties.put("did", did);
	}
}
