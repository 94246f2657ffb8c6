/*
 * Wraps a call transfer Request for the UI request mechanism without a confirmation question,
 * unlike the confirmed variant. Its target id is built from the current core server each time it
 * is asked for, so server id 3 gives "com.evleren.panel.server.core.pbx.action-3".
 */
package com.evleren.panel.client.pbx.account.request;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.vaadin.request.UIRequest;

public class UnconfirmedTransferRequest implements UIRequest {

	private final Request request;
	private ClientRootUI rootUI;

	public UnconfirmedTransferRequest(Request request, ClientRootUI rootUI) {
		this.request = request;
		this.rootUI = rootUI;
	}
	
	@Override
	public String getRequestId() {
		StringBuilder builder = new StringBuilder("com.evleren.panel.server.core.pbx.action-");
		builder.append(rootUI.getCurrentCoreServer().getId());
		
		return builder.toString();
	}

	@Override
	public Request getRequest() {
		return request;
	}

	@Override
	public boolean notifyOnSuccess() {
		return false;
	}

	@Override
	public String getSuccessMessage() {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return "Failed to transfer call:";
	}

}
