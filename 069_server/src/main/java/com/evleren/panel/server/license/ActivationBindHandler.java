package com.evleren.panel.server.license;

import com.evleren.panel.lib.admin.request.license.LicenseActivationRequest;
import com.evleren.panel.lib.admin.request.license.LicenseBindReply;
import com.evleren.panel.lib.admin.request.license.LicenseBindRequest;
import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.license.communication.LicenseBindAuthorizationRequest;
import com.evleren.panel.server.Server;

/**
 * Bind handler for license activations. The only purpose of this class is to process the bind authentication request 
 * by re-sending the request to the requesting client and obtaining
 * the values for the authentication request.
 * 
 * <p>
 * This class is instantiated by 
 * {@link CoreServerLifecycle#handleActivationRequest(com.evleren.panel.lib.admin.request.license.LicenseActivationRequest) handleActivationRequest()}.
*/
final class ActivationBindHandler extends LicenseBindHandler {
	/**
	 * The original activation request which initiated the bind request
	 */
	private LicenseActivationRequest activationRequest;
	
	/**
	 * Constructs a handler for the given activation request.
	 * 
	 * @param activationRequest the original activation request which initiated the bind request
	 */
	public ActivationBindHandler(LicenseActivationRequest activationRequest) {
		this.activationRequest = activationRequest;
	}
	
	@Override
	protected final void handleBindAuthorization(LicenseBindAuthorizationRequest authorizationRequest) {
		Reply reply;
		authorizationRequest.getTimeout();
		LicenseBindRequest request = new LicenseBindRequest();
		request.setLicenseActivationRequest(activationRequest);
		request.setRebind(authorizationRequest.isRebind());
		request.setRebindDays(authorizationRequest.getRebindDays());		
		request.setTimeout(authorizationRequest.getTimeout());
		request.setName(authorizationRequest.getLicenseTo());
		request.setEmail(authorizationRequest.getEmail());
		try {
			reply = Server.getServiceContainer().getRequestConnection().send("com.evleren.panel.license.acivate.bind-" + activationRequest.getBindTieBackId(), request, request.getTimeout());
		}
		catch (MessageException e) {
			CoreServerLifecycle.logger.error("Failed to send license bind request", e);
			offerResult(false);
			return;
		}
		if (!(reply instanceof LicenseBindReply)) {
			CoreServerLifecycle.logger.error("Reply was of unknown type");
			offerResult(false);
			return;
		}
		LicenseBindReply bindReply = (LicenseBindReply)reply;
		if (bindReply.isCancel()) {
			offerResult(false);
			return;
		}	
		setPrimaryValue(bindReply.getLicensedTo());
		setSecondaryValue(bindReply.getEmail());
		offerResult(true);
	}
}
