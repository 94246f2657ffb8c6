package com.evleren.panel.server.license;

import com.evleren.panel.lib.admin.request.license.LicenseActivationRequest;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;

/**
 * The request listener to handle license activation requests in the core server.
 * This listener simply passes the request to {@link CoreServerLifecycle#handleActivationRequest(com.evleren.panel.lib.admin.request.license.LicenseActivationRequest) handleActivationRequest()}.
 * 
*/
final class LicenseActivationRequestListener implements IRequestListener {
	public final Reply handleRequest(String action, Request request) {
		if (!(request instanceof LicenseActivationRequest)) {
			CoreServerLifecycle.logger.error("Received request of unknown type");
			return null;
		}
		return CoreServerLifecycle.handleActivationRequest((LicenseActivationRequest)request);
	}

	public final void handleAction(String action, Action request) {
	}
}
