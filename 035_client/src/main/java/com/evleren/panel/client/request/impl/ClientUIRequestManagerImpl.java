/*
 * Sends requests raised by the UI to remote services asynchronously and turns each reply into user
 * feedback. asyncRequest may first ask the user to confirm, then doAsyncRequest hands the request
 * id, the request and a callback to the communication module. The callback checks a reply in a
 * fixed order: permission denial, then failures inside a multi-status reply, then the success
 * notice and the request's own callback. A denial or a failure ends processing before the later
 * checks run. A transport exception is logged and shown in an error dialog with the request's
 * error message.
 */
package com.evleren.panel.client.request.impl;

import com.vaadin.ui.Notification;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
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

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the client ui request manager. This performs asynchronous
 * requests against the remote services via the communication module, which is
 * looked up just before each use.
 * 
 */
public class ClientUIRequestManagerImpl extends BaseClientModule implements CoreServerRequestClientModule {

    private static final Logger logger = LoggerFactory.getLogger(ClientUIRequestManagerImpl.class);
          
    /**
     * Fallback translation keys, looked up through rootUI.__ only when neither the reply nor the
     * request supplies its own message.
     */
    private static final String I18N_KEY_PERMISSION_DENIED = "com_evleren_panel_client_ClientApplication_NoPermissionNotification";
    private static final String I18N_KEY_PARTIAL_SUCCESS = "com.evleren.panel.client.framework.ClientUIRequestManager.PartialSuccessNotification";
    
    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
    }

    @Override
    public void asyncRequest(final UIRequest uiRequest) {
        // doAsyncRequest is reached here only from accepted(), so a confirmed request is not sent
        // unless the dialog reports acceptance.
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
    
    private void doAsyncRequest(final UIRequest uiRequest) {
        // The communication module is fetched on every send rather than stored in a field, and the
        // final uiRequest is captured so the callback can read it when the reply arrives later.
        rootUI.getModule(CommunicationModule.class).send(uiRequest.getRequestId(), uiRequest.getRequest(), 
                new RequestClient.Callback() {
            @Override
            public void onSuccess(Reply reply) {
                // Check if we are allowed, and notify on denial
                if (reply instanceof PermissibleReply) {
                    PermissibleReply pReply = (PermissibleReply) reply;
                    // Message precedence is: the reply's own message, then the request's denial
                    // message, then the generic translated text. A denial ends processing, so the
                    // steps below do not run.
                    if (!pReply.isAllowed()) {
                        if (pReply.getMessage() != null) {
                            rootUI.openNotification(pReply.getMessage());
                        } else if (uiRequest instanceof PermissibleUIRequest) {
                            rootUI.openNotification(((PermissibleUIRequest) uiRequest).getPermissionDeniedMessage());
                        } else {
                            rootUI.openNotification(rootUI.__(I18N_KEY_PERMISSION_DENIED));
                        }
                        return;
                    }
                }
               
                // Detect multi-status reply and if necessary notify UI
                if (reply instanceof MultiStatusReply<?>) {
                    MultiStatusReply<?> mReply = (MultiStatusReply<?>) reply;
                    boolean error = false;
                    // A null value marks an entry that succeeded, and any non-null value counts as
                    // a failure. For example, with three results where only one holds an
                    // exception, error becomes true, that one exception is logged, and a single
                    // partial-success notice is shown.
                    for (Object eObj : mReply.getResults().values()) {
                        if (eObj != null) {
                            error = true;
                            logger.error("Exception found in multi-status reply to ui request: ", (Exception) eObj);
                        }
                    }
                    if (error) {
                        // A MultiStatusUIRequest supplies its own partial-success text; any other
                        // request gets the generic translated text.
                        if (uiRequest instanceof MultiStatusUIRequest) {
                            rootUI.openNotification(((MultiStatusUIRequest) uiRequest).getPartialSuccessMessage());
                        } else {
                            rootUI.openNotification(rootUI.__(I18N_KEY_PARTIAL_SUCCESS));
                        }
                        // Returning here also skips the success notice and
                        // CallbackUiRequest.onSuccess, so a callback request hears nothing about a
                        // partial success.
                        return;
                    }
                }
                
                // This runs only when neither a denial nor a partial failure was found above.
                if (uiRequest.notifyOnSuccess()) {
                    Notification.show(uiRequest.getSuccessMessage());
                }
                
                // If the request is a callback request, notify it
                if (uiRequest instanceof CallbackUiRequest) {
                    // Throwable is caught so that a failing callback is only logged and does not
                    // propagate out of this reply handler.
                    try {
                        ((CallbackUiRequest) uiRequest).onSuccess(reply);
                    } catch (Throwable e) {
                        logger.error("Excepting notifying callback of success: ", e);
                    }
                }
            }

            @Override
            public void onException(Exception ex) {
                // The failed request is logged together with the exception before the user sees
                // the request's own error message.
                logger.error("Exception found in reply to ui request: [request={}]", uiRequest.getRequest(), ex);
                rootUI.openErrorDialog(uiRequest.getErrorMessage(), ex);
            }
        });
    }

    /**
     * Returns the factory identifier declared on CoreServerRequestClientModule.
     */
    public String getFactoryName() {
        return FACTORY_NAME;
    }

    /**
     * Reports the client-module interface that this class implements.
     */
    public Class<?> getClassReference() {
        return CoreServerRequestClientModule.class;
    }
}
