/*
 * Handles login and logout of agents on a queue resource. Both actions identify the extension
 * through getExtension, which looks it up in the PBX model by extensionId or extensionNumber;
 * logout can instead name a single agent by agentId. Membership is decided by comparing agent ids
 * against the queue's agent collection. Each accepted operation sends its requests to the core
 * server's action destination.
 */
package com.evleren.panel.rest.pbx.providers.live.action;

import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentLogoutRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueExtensionLoginRequest;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Provides actions for queue resources 
 */
public class LiveQueueActionProvider extends PBXModelActionProvider {
	
	/**
	 * This method handles any POST requests sent to a queue resource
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
		
		if (action.equals("loginAgent")) {
			handleLoginAgent(providerProperties);
		} else if (action.equals("logoutAgent")) {
			handleLogoutAgent(providerProperties);
		} else {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}

	/*
	 * Handle the loginAgent operation
	 */
	private void handleLoginAgent(Map<String, Object> providerProperties) {
		// getExtension itself throws 422 when a given id or number does not resolve, so a null
		// here means neither field was supplied.
		Extension extension = getExtension(providerProperties);
		if (extension == null) {
			throw new WebApplicationException("No information provided to identify the extension", 422);
		}
		
		Queue queue = (Queue) getParentInstance();
		// An extension counts as logged in if any one of its agents is already indexed by id in
		// this queue; for example, with agents a1 and a2 and only a2 in the queue, the whole login
		// is rejected.
		for (Agent agent : extension.getAgents()) {
			if (queue.getAgents().containsIndex("id", agent.getId())) {
				throw new WebApplicationException("Extension already logged into queue", 422);
			}
		}
		
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		QueueExtensionLoginRequest request = new QueueExtensionLoginRequest(null, queue, extension);
		sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
	}
	
	/*
	 * Handle the logoutAgent operation
	 */
	private void handleLogoutAgent(Map<String, Object> providerProperties) {
		Queue queue = (Queue) getParentInstance();
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		String agentId = (String) providerProperties.get("agentId");
		// A non-empty agentId takes precedence, and any extension fields in the same body are then
		// ignored.
		if (agentId != null && !agentId.isEmpty()) {
			Agent agent = queue.getAgents().get("id", agentId);
			
			if (agent == null) {
				throw new WebApplicationException("Agent with the given id not found", 422);
			}
			
			QueueAgentLogoutRequest request = new QueueAgentLogoutRequest(null, queue, agent);
			sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
		} else {
			Extension extension = getExtension(providerProperties);
			if (extension == null) {
				throw new WebApplicationException("No information provided to identify the agent", 422);
			}
			
			// Every agent of the extension that is in the queue gets its own logout request, so
			// agents a1 and a2 both in the queue produce two sends; the flag turns the no-match
			// case into a 422.
			boolean agentLoggedOut = false;
			for (Agent agent : extension.getAgents()) {
				if (queue.getAgents().containsIndex("id", agent.getId())) {
					QueueAgentLogoutRequest request = new QueueAgentLogoutRequest(null, queue, agent);
					sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
					agentLoggedOut = true;
				}
			}
			
			if (!agentLoggedOut) {
				throw new WebApplicationException("The specified extension has no agents in the queue", 422);
			}
		}
	}
	
	/*
	 * Get the extension object based on parameters from the http request
	 */
	private Extension getExtension(Map<String, Object> providerProperties) {
		Extension extension = null;
		
		String extensionId = (String) providerProperties.get("extensionId");
		String extensionNumber = (String) providerProperties.get("extensionNumber");
		
		// extensionId wins over extensionNumber: if an id is given but unknown, the method throws
		// without trying the number.
		if (extensionId != null && !extensionId.isEmpty()) {
			extension = getPBXModel().getExtensions().get("id", extensionId);
			if (extension == null) {
				throw new WebApplicationException("Extension with the given id not found", 422);
			}
		} else if (extensionNumber != null && !extensionNumber.isEmpty()) {
			extension = getPBXModel().getExtensions().get("extensionNumber", extensionNumber);
			if (extension == null) {
				throw new WebApplicationException("Extension with the given number not found", 422);
			}
		}
		
		// Null is returned only when both fields are null or empty, and each caller turns that
		// into its own 422 message.
		return extension;
	}
}
