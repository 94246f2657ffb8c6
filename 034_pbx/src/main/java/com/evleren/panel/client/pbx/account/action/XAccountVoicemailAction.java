/*
 * Acts as a voicemail button for one extension, reacting to clicks and to drops. A click makes the
 * current user's default extension call this extension's voicemail. A dropped call segment is
 * transferred to that voicemail, and a dropped voicemail is forwarded to this extension. Each case
 * builds one request and sends it asynchronously through CoreServerRequestClientModule, with a
 * silent success and an error message of its own. No listeners are registered, so destroy has
 * nothing to undo.
 */
package com.evleren.panel.client.pbx.account.action;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.account.XAbstractUserAccountAction;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.request.originate.OriginateToVoiceMailRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToVoiceMailRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailForwardRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.UserComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XAccountVoicemailAction extends XAbstractUserAccountAction {
    private static Logger logger = LoggerFactory
	    .getLogger(XAccountVoicemailAction.class);

    /**
     * The target extension for all three request types.
     */
    private Extension extension;

    public XAccountVoicemailAction(final XUserAccount userAccount,
	    final Extension extension) {
	super(userAccount);
	this.extension = extension;
    }

    /**
     * Transfers the dropped call to this extension's voicemail.
     */
    private void handleDrop(final CallSegment callSegment) {
	XAccountVoicemailAction.logger.debug(
		"Handling drop of call segment {}", callSegment);

	// Built before the anonymous UIRequest, so getRequest returns this same captured instance each
	// time it is called.
	final TransferToVoiceMailRequest request = new TransferToVoiceMailRequest(
		this.rootUI.getCurrentUser(), callSegment, this.extension);
	this.rootUI.getModule(CoreServerRequestClientModule.class)
		.asyncRequest(new UIRequest() {

		    @Override
		    public boolean notifyOnSuccess() {
			return false;
		    }

		    @Override
		    public String getSuccessMessage() {
			return null;
		    }

		    @Override
		    public String getRequestId() {
			// Fixed prefix plus the current core server's id. The agent and DND actions build the
			// same id, so one core server shares one id across these actions.
			return "com.evleren.panel.server.core.pbx.action-"
				+ XAccountVoicemailAction.this.rootUI
					.getCurrentCoreServer().getId();
		    }

		    @Override
		    public Request getRequest() {
			return request;
		    }

		    @Override
		    public String getErrorMessage() {
			return "There was a problem transferring your voicemail.";
		    }

		});
    }

    /**
     * Forwards the dropped voicemail to this extension.
     */
    private void handleDrop(final VoiceMail voiceMail) {
	XAccountVoicemailAction.logger.debug("Handling drop of voicemail {}",
		voiceMail);

	// Same pattern as the call-segment transfer, but with a forward request and its own error
	// text.
	final VoiceMailForwardRequest request = new VoiceMailForwardRequest(
		this.rootUI.getCurrentUser(), voiceMail, this.extension);
	this.rootUI.getModule(CoreServerRequestClientModule.class)
		.asyncRequest(new UIRequest() {

		    @Override
		    public boolean notifyOnSuccess() {
			return false;
		    }

		    @Override
		    public String getSuccessMessage() {
			return null;
		    }

		    @Override
		    public String getRequestId() {
			return "com.evleren.panel.server.core.pbx.action-"
				+ XAccountVoicemailAction.this.rootUI
					.getCurrentCoreServer().getId();
		    }

		    @Override
		    public Request getRequest() {
			return request;
		    }

		    @Override
		    public String getErrorMessage() {
			return "There was a problem forwarding the voicemail.";
		    }

		});
    }

    /**
     * Nothing to release, since init registers no listeners here.
     */
    @Override
    public void destroy() {
    }

    @Override
    public Resource getIcon() {
	// A new resource for the same fixed image on every call. The icon never changes state.
	return new ThemeResource("images/voicemail.png");
    }

    @Override
    public String getToolTip() {
	return this.rootUI
		.__("com_evleren_panel_client_pbx_user_action_UserVoicemailAction_VoiceMailLabel");
    }

    @Override
    public int getSortOrder() {
	// Sorts after the agent (30) and DND (40) actions.
	return 50;
    }

    @Override
    public void onClick(final MouseEvents.ClickEvent event) {
	// The user's default extension is the calling side. If the user has none, the user gets a
	// notification and no request is sent.
	final Extension defualtSourceExtension = ClientPbxUtilities
		.findDefaultExtension(this.rootUI.getCurrentUser());
	if (defualtSourceExtension == null) {
	    this.rootUI.openNotification(this.rootUI
		    .__("com_evleren_panel_client_pbx_user_action_UserVoicemailAction_NoExtensionNotification"));
	    return;
	}

	// Source is the user's default extension and target is this extension, whose voicemail is
	// called.
	final OriginateToVoiceMailRequest request = new OriginateToVoiceMailRequest(
		this.rootUI.getCurrentUser(), defualtSourceExtension,
		this.extension);
	this.rootUI.getModule(CoreServerRequestClientModule.class)
		.asyncRequest(new UIRequest() {

		    @Override
		    public boolean notifyOnSuccess() {
			return false;
		    }

		    @Override
		    public String getSuccessMessage() {
			return null;
		    }

		    @Override
		    public String getRequestId() {
			return "com.evleren.panel.server.core.pbx.action-"
				+ XAccountVoicemailAction.this.rootUI
					.getCurrentCoreServer().getId();
		    }

		    @Override
		    public Request getRequest() {
			return request;
		    }

		    @Override
		    public String getErrorMessage() {
			return "There was a problem calling your voicemail.";
		    }

		});
    }

    @Override
    public void onDrop(final UserComponent.ObjectDropEvent event) {
	// Drop objects that are neither call segments nor voicemails are ignored without feedback.
	final Object dropObject = event.getDropObject();
	if (dropObject instanceof CallSegment) {
	    // The cast picks the matching handleDrop overload at compile time.
	    this.handleDrop((CallSegment) dropObject);
	}
	else if (dropObject instanceof VoiceMail) {
	    this.handleDrop((VoiceMail) dropObject);
	}
    }
}
