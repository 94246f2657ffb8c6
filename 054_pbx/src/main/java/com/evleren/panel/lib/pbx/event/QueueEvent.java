/*
 * Base for queue events on a core server. The constructor needs a non-null queue and stores its id
 * and display name, the name under the key "queue", so getQueue returns the name rather than the
 * id.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.core.event.CoreServerEvent;
import com.evleren.panel.lib.pbx.model.Queue;

public abstract class QueueEvent extends CoreServerEvent {
	private static final long serialVersionUID = 8573381403223298140L;

	public QueueEvent(String type, String coreServerId, Queue queue) {
		super(type, coreServerId);
		properties.put("queueId", queue.getId());
		properties.put("queue", queue.getDisplayName());
	}

	public String getQueueId() {
		return (String) properties.get("queueId");
	}

	public void setQueueId(String queueId) {
		properties.put("queueId", queueId);
	}

	public String getQueue() {
		return (String) properties.get("queue");
	}

	public void setQueue(String queue) {
		properties.put("queue", queue);
	}
}
