package com.evleren.panel.lib.vaadin.request;

import com.evleren.panel.lib.communication.request.Request;

/**
 * A request made from a screen: what to send, where to send it, and what to tell the user. A
 * {@link UIRequestManager} sends it and reports the outcome.
 */
public interface UIRequest {

	/**
	 * The request channel, e.g. "com.evleren.panel.server.core.pbx.action-7".
	 */
	String getRequestId();

	Request getRequest();

	/**
	 * Whether the success message is shown once the reply arrives.
	 */
	boolean notifyOnSuccess();

	String getSuccessMessage();

	/**
	 * Shown with the exception when the request fails.
	 */
	String getErrorMessage();
}
