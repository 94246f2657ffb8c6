/*
 * Answers voicemail delete, move and forward requests arriving on a request channel named with
 * this agent's identifier, by handing each to AsteriskVoiceMailActionController and turning the
 * outcome into a matching reply. start registers this object as listener and stop removes it under
 * the same name, so the constructor's identifier ties the two calls together. handleRequest picks
 * a handler by the request's runtime type, and each handler returns a caught
 * AsteriskVoiceMailException inside its reply instead of throwing it.
 */
package com.evleren.panel.agent.asterisk.voicemail;

import com.evleren.panel.lib.asterisk.exception.AsteriskVoiceMailException;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailFolder;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailDeleteReply;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailDeleteRequest;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailForwardReply;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailForwardRequest;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailMoveReply;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailMoveRequest;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskVoiceMailActionManager implements IRequestListener {
	private String identifier = null;
	private static final Logger logger = LoggerFactory.getLogger(AsteriskVoiceMailActionManager.class);
	
	public AsteriskVoiceMailActionManager(String identifier) {
		this.identifier = identifier;
	}
	/**
	 * The channel name is the fixed prefix plus the identifier, e.g. identifier "pbx1" gives a
	 * name ending in "request-pbx1"; stop must build the identical string to unregister.
	 */
	public void start() {
		Activator.getCommunicationManager().getRequestManager().registerRequestListener("com.evleren.panel.asterisk.voicemail.request-"+identifier, this);
	}
	public void stop() {
		Activator.getCommunicationManager().getRequestManager().unregisterRequestListener("com.evleren.panel.asterisk.voicemail.request-"+identifier);
	}
	
	/**
	 * Success is a reply built with no arguments; failure is a reply carrying the caught
	 * exception, which is also logged.
	 */
	public AsteriskVoiceMailDeleteReply handle(AsteriskVoiceMailDeleteRequest request) {
		logger.debug("Handling AsteriskVoiceMailDeleteRequest voiceMail:{}",request.getAsteriskVoiceMail());
		try {
			AsteriskVoiceMailActionController.deleteVoiceMail(request.getAsteriskVoiceMail());
		} catch (AsteriskVoiceMailException e) {
			logger.error("Failed to handle asterisk voice mail delete request",e);
			return new AsteriskVoiceMailDeleteReply(e);
		}
		return new AsteriskVoiceMailDeleteReply();
	}
	public AsteriskVoiceMailMoveReply handle(AsteriskVoiceMailMoveRequest request) {
		logger.debug("Handling AsteriskVoiceMailMoveRequest voiceMail:{} folder:{}",request.getAsteriskVoiceMail(),request.getAsteriskVoiceMailFolder());
		try {
			// Passing false here separates a plain move from the forward path below, which calls
			// the same controller method with true.
			AsteriskVoiceMailActionController.moveVoiceMail(request.getAsteriskVoiceMail(), request.getAsteriskVoiceMailFolder(), false);
		} catch (AsteriskVoiceMailException e) {
			logger.error("Failed to handle asterisk voice mail move request",e);
			return new AsteriskVoiceMailMoveReply(e);
		}
		return new AsteriskVoiceMailMoveReply();
	}
	public AsteriskVoiceMailForwardReply handle(AsteriskVoiceMailForwardRequest request) {
		logger.debug("Handling AsteriskVoiceMailForwardRequest voiceMail:{} box:{}",request.getAsteriskVoiceMail(),request.getAsteriskVoiceMailBox());
		// Forwarding targets the inbox of the destination box, found by searching its folders on
		// the type property for INBOX; a null result becomes a failed reply without calling the
		// controller.
		AsteriskVoiceMailFolder inboxFolder = request.getAsteriskVoiceMailBox().getFolders().get("type", AsteriskVoiceMailFolder.Type.INBOX);
		if (inboxFolder == null) {
			logger.error("Failed to handle asterisk voice mail forward request: Inbox folder not found in mailbox");
			return new AsteriskVoiceMailForwardReply(new AsteriskVoiceMailException("Inbox folder not found in mailbox"));
		}
		try {
			AsteriskVoiceMailActionController.moveVoiceMail(request.getAsteriskVoiceMail(), inboxFolder, true);
		} catch (AsteriskVoiceMailException e) {
			logger.error("Failed to handle asterisk voice mail forward request",e);
			return new AsteriskVoiceMailForwardReply(e);
		}
		return new AsteriskVoiceMailForwardReply();
	}
	/**
	 * Actions are ignored; this listener only answers requests.
	 */
	@Override
	public void handleAction(String clientId, Action action) {}

	@Override
	public Reply handleRequest(String clientId, Request request) {
		if (request instanceof AsteriskVoiceMailDeleteRequest) {
			return handle((AsteriskVoiceMailDeleteRequest)request);
		} else if (request instanceof AsteriskVoiceMailMoveRequest) {
			return handle((AsteriskVoiceMailMoveRequest)request);
		} else if (request instanceof AsteriskVoiceMailForwardRequest) {
			return handle((AsteriskVoiceMailForwardRequest)request);
		} else {
			logger.error("Received event with unknown type");
		}
		// Request types not matched above reach here after logging and get a null reply.
		return null;
	}
	
}
