/*
 * Wraps a call transfer Request for the UI request mechanism and adds a confirmation question
 * about transferring to an extension that is neither registered nor has voicemail. The target id
 * is derived from the current core server. No success message is given, and the error text is
 * fixed.
 */
package com.evleren.panel.client.pbx.account.request;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.vaadin.request.ConfirmedUIRequest;

public class ConfirmedTransferRequest implements ConfirmedUIRequest {

	private final Request request;
	private ClientRootUI rootUI;

	public ConfirmedTransferRequest(Request request, ClientRootUI rootUI) {
		this.request = request;
		this.rootUI = rootUI;
	}
	
	@Override
	public String getRequestId() {
		// The id is read from the current core server on each call, e.g. server id 7 gives
		// "com.evleren.panel.server.core.pbx.action-7".
		StringBuilder builder = new StringBuilder("com.evleren.panel.server.core.pbx.action-");
		builder.append(rootUI.getCurrentCoreServer().getId());
		
		return builder.toString();
	}

	@Override
	public Request getRequest() {
		return request;
	}

	/**
	 * Pairs with getSuccessMessage returning null: no success notice is requested, so no text is
	 * supplied for one.
	 */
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

	@Override
	public String getConfirmationMessage() {
		return "This extension is not registered and does not have voicemail set up. " +
		"It is likely that this call will be dropped if you continue the transfer. " +
		"Would you like to transfer the call anyway?";
	}

}
