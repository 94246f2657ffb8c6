/*
 * Starts a call between the logged-in user's default extension and the extension shown for another
 * user when that user's entry is double-clicked. The remote extension comes from the listener's
 * active extension account, or else from the user's default extension. Both sides must pass a
 * permission check before an OriginateToExtensionRequest is sent asynchronously to the current
 * core server.
 */
package com.evleren.panel.client.pbx.user.action;

import com.vaadin.event.MouseEvents;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.user.action.UserActionClick;
import com.evleren.panel.client.user.action.UserActionListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.originate.OriginateToExtensionRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserOriginateAction extends UserActionClick {
	private static final long serialVersionUID = 9121211238451715849L;
	private static final Logger logger = LoggerFactory.getLogger(UserOriginateAction.class);

	private final ClientRootUI rootUI;
	private final UserActionListener listener;
	private final User user;

	/**
	 * rootUI is taken from the listener, while the target user is passed in separately.
	 */
	public UserOriginateAction(final UserActionListener listener, final User user) {
		this.rootUI = listener.getApp();
		this.listener = listener;
		this.user = user;
	}

	@Override
	public void click(final MouseEvents.ClickEvent event) {
		// Single clicks are ignored.
		if(event.isDoubleClick()) {
			// The calling side is always the logged-in user's default extension, whatever account
			// is active.
			final Extension myExtension = ClientPbxUtilities.findDefaultExtension(rootUI.getCurrentUser());
			Extension remoteExtension;

			if(listener.getActiveAccount() instanceof ExtensionAccount) {
				final ExtensionAccount extAcc = (ExtensionAccount)listener.getActiveAccount(); 
				remoteExtension = extAcc.getExtension();
			} else {
				remoteExtension = ClientPbxUtilities.findDefaultExtension(user);
			}

			// Cancel the originate request if we don't have permission
			if(!rootUI.getModule(PermissionsClientModule.class).can("extensionOriginateTo", remoteExtension) ||
					!rootUI.getModule(PermissionsClientModule.class).can("extensionOriginateFrom", myExtension)) {
				return;
			}

			logger.debug("{}: Attempting to originate call from {} to {}",
					rootUI, myExtension, remoteExtension);

			final Request request = new OriginateToExtensionRequest(rootUI.getCurrentUser(),
					myExtension, remoteExtension);

			// No success notice is shown; only a failure produces the message below.
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {

						@Override
						public String getRequestId() {
							// The id is tied to the current core server, e.g. server id 3 gives
							// "com.evleren.panel.server.core.pbx.action-3".
							return new StringBuilder("com.evleren.panel.server.core.pbx.action-")
									.append(rootUI.getCurrentCoreServer().getId()).toString();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem initiating the call.";
						}

						@Override
						public String getSuccessMessage() {
							return null;
						}

						@Override
						public boolean notifyOnSuccess() {
							return false;
						}
					});
		}
	}
}
