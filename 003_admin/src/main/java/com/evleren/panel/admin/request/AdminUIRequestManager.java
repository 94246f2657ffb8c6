/*
 * Sends UI requests from the administration UI through the communication module and turns each
 * reply into feedback for the user. asyncRequest first asks for confirmation when the request
 * requires it. doAsyncRequest then sends the request with a callback that checks the reply in a
 * fixed order: permission denied, failed entries in a multi-status reply, then success. Each
 * outcome shows at most one message, through accessOpenNotification under the UI lock.
 */
package com.evleren.panel.admin.request;

import com.vaadin.ui.Notification;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.request.MultiStatusReply;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.lib.vaadin.request.CallbackUiRequest;
import com.evleren.panel.lib.vaadin.request.ConfirmedUIRequest;
import com.evleren.panel.lib.vaadin.request.MultiStatusUIRequest;
import com.evleren.panel.lib.vaadin.request.PermissibleUIRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.lib.vaadin.request.UIRequestManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminUIRequestManager implements UIRequestManager {

	private static final Logger logger = LoggerFactory.getLogger(AdminUIRequestManager.class);
	private static final String I18N_KEY_PERMISSION_DENIED = "com_evleren_panel_client_ClientApplication_NoPermissionNotification";
	private static final String I18N_KEY_PARTIAL_SUCCESS = "com.evleren.panel.client.framework.ClientUIRequestManager.PartialSuccessNotification";

	private final AdministrationRootUI rootUI;

	/**
	 * Creates a request manager for the given root UI.
	 */
	public AdminUIRequestManager(AdministrationRootUI rootUI) {
		this.rootUI = rootUI;
	}

	@Override
	public void asyncRequest(UIRequest uiRequest) {
		// A confirmed request is sent only from the dialog's accepted listener, so if accepted is
		// never called, nothing is sent.
		if (uiRequest instanceof ConfirmedUIRequest) {
			String text = ((ConfirmedUIRequest) uiRequest).getConfirmationMessage();
			ConfirmationDialog dialog = new ConfirmationDialog(rootUI, text);
			dialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
				@Override
				public void accepted() {
					doAsyncRequest(uiRequest);
				}
			});
			rootUI.addWindow(dialog);
		} else {
			doAsyncRequest(uiRequest);
		}
	}

	private void doAsyncRequest(UIRequest uiRequest) {
		// The request id serves as the send target, and the call returns without waiting; every
		// outcome arrives through the callback.
		rootUI.getModule(CommunicationModule.class).send(uiRequest.getRequestId(), uiRequest.getRequest(), new RequestClient.Callback() {

			@Override
			public void onException(final Exception e) {
				rootUI.access(new Runnable() {
					@Override
					public void run() {
						rootUI.openErrorDialog(uiRequest.getErrorMessage(), e);						
					}
				});
			}

			@Override
			public void onSuccess(Reply reply) {
				if (reply instanceof PermissibleReply) {
					PermissibleReply pReply = (PermissibleReply) reply;
					// A denied reply ends processing: the request's own denial message is used
					// when it provides one, else the translated default, and success handling
					// never runs.
					if (!pReply.isAllowed()) {
						accessOpenNotification(
								uiRequest instanceof PermissibleUIRequest ? ((PermissibleUIRequest) uiRequest).getPermissionDeniedMessage()
										: rootUI.__(I18N_KEY_PERMISSION_DENIED)
								,
								true,
								true);
						return;
					}
				}
				if (reply instanceof MultiStatusReply) {
					MultiStatusReply<?> mReply = (MultiStatusReply<?>) reply;
					boolean error = false;
					// Every entry is checked and each exception is logged, so one failure does not
					// hide the others; any failure shows the partial-success message and skips
					// success handling.
					for (Exception e : mReply.getResults().values()) {
						if (e != null) {
							// dont abort
							error = true;
							logger.error("Exception found in multi-status reply to ui request: ", e);
						}
					}
					if (error) {
						accessOpenNotification(
								uiRequest instanceof MultiStatusUIRequest ? ((MultiStatusUIRequest) uiRequest).getPartialSuccessMessage()
										: rootUI.__(I18N_KEY_PARTIAL_SUCCESS)
								,
								true,
								true);
						return;
					}
				}
				// The request's own success handler runs before the success notification and,
				// unlike the notifications, outside rootUI.access.
				if (uiRequest instanceof CallbackUiRequest) {
					((CallbackUiRequest) uiRequest).onSuccess(reply);
				}
				accessOpenNotification(uiRequest.getSuccessMessage(), uiRequest.notifyOnSuccess(), false);
			}
		});
	}

	/**
	 * Nothing is shown when showResults is false; otherwise dialog picks the root UI's
	 * notification window over a plain Vaadin notification, and both run inside access to hold the
	 * UI lock.
	 */
	private void accessOpenNotification( final String message, boolean showResults, boolean dialog) {
		if (showResults) {
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					if(dialog){
						rootUI.openNotification(message);
					} else {
						Notification.show(message);
					}
				}
			});
		}
	}
}
