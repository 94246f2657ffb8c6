/*
 * Turns POST requests on a single queue agent into PBX action requests. execute picks a handler by
 * the resource path name. Each handler reads the agent from getParentInstance, checks its state or
 * the JSON body, and sends one request to the action destination of the core server named in the
 * sub-resource properties. Bad input surfaces as HTTP 422 and unknown actions as 404, both thrown
 * as WebApplicationException.
 */
package com.evleren.panel.rest.pbx.providers.live.action;

import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentLogoutRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPauseRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPenaltyRequest;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LiveAgentActionProvider extends PBXModelActionProvider {

	/**
	 * This method handles any POST requests sent to an agent resource
	 * 
	 * @param providerProperties
	 *            the parameters and any additional information for the resource
	 * @throws each
	 *             of the actions will set the response codes
	 */
	@POST
	@Consumes("application/json")
	public void execute(Map<String, Object> providerProperties) {
		String action = getPathName();
		
		// Action names are matched exactly and case-sensitively, so "Pause" falls through to the
		// 404 branch.
		if (action.equals("logout")) {
			handleLogout();
		} else if (action.equals("pause")) {
			handlePause();
		} else if (action.equals("unpause")) {
			handleUnpause();
		} else if (action.equals("setPenalty")) {
			handleSetPanalty(providerProperties);
		} else {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}

	/*
	 * Handle the logout operation
	 */
	private void handleLogout() {
		// The parent instance is the agent resource this action was posted under, and the agent's
		// own queue is the one the logout targets.
		Agent agent = (Agent) getParentInstance();
		// The core server id is appended to the destination name, so id "a1" targets
		// "com.evleren.panel.server.core.pbx.action-a1".
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		QueueAgentLogoutRequest request = new QueueAgentLogoutRequest(null, agent.getQueue(), agent);
		sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
	}
	
	/*
	 * Handle the pause operation
	 */
	private void handlePause() {
		Agent agent = (Agent) getParentInstance();
		
		// The pause state is read from the local agent model, so pausing an agent the model
		// already shows as paused is rejected with 422 and nothing is sent.
		if (agent.isPaused()) {
			throw new WebApplicationException("Agent already paused", 422);
		}
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		QueueAgentPauseRequest request = new QueueAgentPauseRequest(null, agent.getQueue(), agent, true);
		sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
	}
	
	/*
	 * Handle the unpause operation
	 */
	private void handleUnpause() {
		Agent agent = (Agent) getParentInstance();
		
		// This mirrors the pause check: unpause is only sent when the model shows the agent
		// paused, and both paths build the same request type, differing only in the final boolean.
		if (!agent.isPaused()) {
			throw new WebApplicationException("Agent already unpaused", 422);
		}
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		QueueAgentPauseRequest request = new QueueAgentPauseRequest(null, agent.getQueue(), agent, false);
		sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
	}
	
	/*
	 * Handle the setPenalty operation
	 */
	private void handleSetPanalty(Map<String, Object> providerProperties) {
		Object penaltyVal = providerProperties.get("penalty");
		// A missing penalty and a penalty of the wrong type are checked separately so the client
		// gets a distinct message; for example {"penalty":"3"} passes the null check but fails the
		// Integer check.
		if (penaltyVal == null) {
			throw new WebApplicationException("No penalty value provided", 422);
		}
		if (!(penaltyVal instanceof Integer)) {
			throw new WebApplicationException("The penalty value must be an integer", 422);
		}
		Integer penalty = (Integer) penaltyVal;
	
		Agent agent = (Agent) getParentInstance();
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		QueueAgentPenaltyRequest request = new QueueAgentPenaltyRequest(null, agent.getQueue(), agent, penalty);
		sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
	}

}
