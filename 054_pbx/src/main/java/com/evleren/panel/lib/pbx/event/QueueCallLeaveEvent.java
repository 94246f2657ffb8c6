/*
 * Creates a "queueCallLeave" event with the same queue, position and caller properties as the
 * "queueCallEnter" event.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Queue;

public class QueueCallLeaveEvent extends QueueCallEvent {
	private static final long serialVersionUID = -1252129021717577434L;

	public QueueCallLeaveEvent(String coreServerId, Queue queue, CallSegment callSegment) {
		super("queueCallLeave", coreServerId, queue, callSegment);
	}
}
