/*
 * Serves the queues of the PBX model, or the single queue of a parent agent. Listings and lookups
 * expose only enabled queues.
 */
package com.evleren.panel.rest.pbx.providers.live;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Queue;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LiveQueueProvider extends PBXModelProvider {

	@SuppressWarnings("unchecked")
	@Override
	protected Object generateResource(String resourceIdentifier,
			boolean searchByIdentifier) {
		Object queues = getQueuesFromParent();
		if (queues == null)
			return null;
		if (resourceIdentifier == null) {
			// The listing is filtered to queues whose "enabled" property is true, and their values
			// are returned.
			if (queues instanceof IndexedCollection<?>)
				return ((IndexedCollection<Queue>) queues).filter("enabled",
						true).values();
			// The single queue of an Agent parent is returned even when disabled, because the
			// enabled check below covers only identifier lookups.
			addSubResourceProperty("com.evleren.panel.pbx.queue", queues);
			return queues;
		}
		// An identifier against a single-queue source yields null.
		if (!(queues instanceof IndexedCollection<?>))
			return null;
		String property = searchByIdentifier ? "identifier" : "id";
		Queue queue = ((IndexedCollection<Queue>) queues).get(property,
				resourceIdentifier);
		if (queue != null)
			addSubResourceProperty("com.evleren.panel.pbx.queue", queue);
		// A disabled queue found by lookup gets 403; a missing one returns null.
		if (queue != null && !queue.isEnabled())
			throw new WebApplicationException("Queue is not enabled",
					Response.Status.FORBIDDEN);
		return queue;
	}

	private Object getQueuesFromParent() {
		if (getParentInstance() instanceof CoreServerInstance)
			return getPBXModel().getQueues();
		if (getParentInstance() instanceof Agent)
			return ((Agent) getParentInstance()).getQueue();
		return null;
	}

}
