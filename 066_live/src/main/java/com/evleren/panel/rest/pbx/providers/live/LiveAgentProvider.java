/*
 * Serves the agents of a parent queue or extension. A request with no identifier lists the agents
 * tied to a full user whose queue is enabled. A lookup by name or id returns one agent and
 * registers it as a sub-resource property.
 */
package com.evleren.panel.rest.pbx.providers.live;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LiveAgentProvider extends DefaultRestResourceProvider {

	@Override
	protected Object generateResource(String resourceIdentifier,
			boolean searchByIdentifier) {
		// The parent decides the source. Null here means the parent is neither a Queue nor an
		// Extension, and the request gets null rather than an error.
		IndexedCollection<Agent> agents = getAgentsFromParent();
		if (agents == null)
			return null;
		if (resourceIdentifier == null) {
			BaseIndexedCollection<Agent> filterdAgents = new BaseIndexedCollection<Agent>(
					Agent.class);
			for (Agent agent : agents) {
				if (PbxUtilities.relatedToFullUser(agent)
						&& agent.getQueue().isEnabled())
					filterdAgents.add(agent);
			}
			return filterdAgents.values();
		}
		// When searchByIdentifier is true the lookup uses the "name" property, otherwise "id".
		String property = searchByIdentifier ? "name" : "id";
		Agent agent = agents.get(property, resourceIdentifier);
		if (agent != null)
			addSubResourceProperty("com.evleren.panel.pbx.agent", agent);
		// A found agent that is not bound to a full user is rejected with 403, even though it was
		// registered as a sub-resource property just above. A missing agent returns null.
		if (agent != null && !PbxUtilities.relatedToFullUser(agent))
			throw new WebApplicationException(
					"The agent's extension is not bound to a full user",
					Response.Status.FORBIDDEN);
		return agent;
	}

	private IndexedCollection<Agent> getAgentsFromParent() {
		if (getParentInstance() instanceof Queue)
			return ((Queue) getParentInstance()).getAgents();
		else if (getParentInstance() instanceof Extension)
			return ((Extension) getParentInstance()).getAgents();
		return null;
	}

}
