/*
 * Creates a "queueCallEnter" event from a queue and the call segment entering it, recording the
 * segment's queue position and caller details.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Queue;

public class QueueCallEnterEvent extends QueueCallEvent {
	private static final long serialVersionUID = -51246314056842604L;

	public QueueCallEnterEvent(String coreServerId, Queue queue, CallSegment callSegment) {
		super("queueCallEnter", coreServerId, queue, callSegment);
	}
}
