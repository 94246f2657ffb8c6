package com.evleren.panel.lib.communication.request.manager;

import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;

/**
 * Listener registered on a {@link RequestTopicManager} under a request id.
 */
public interface IRequestListener {
	/**
	 * Handles a request.
	 * 
	 * @param clientId clientId of the sender
	 * @param request the request
	 * @return the reply to send back, or null to send none (the sender then times out)
	 */
	public Reply handleRequest(String clientId, Request request);

	/**
	 * Handles an action: no reply is sent.
	 * 
	 * @param clientId clientId of the sender
	 * @param action the action
	 */
	public void handleAction(String clientId, Action action);
}
