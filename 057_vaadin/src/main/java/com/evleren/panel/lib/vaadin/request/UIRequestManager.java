package com.evleren.panel.lib.vaadin.request;

/**
 * Sends UI requests for a screen and shows their outcome to its user.
 */
public interface UIRequestManager {

	/**
	 * Sends the request without waiting for its reply.
	 */
	void asyncRequest(UIRequest uiRequest);
}
