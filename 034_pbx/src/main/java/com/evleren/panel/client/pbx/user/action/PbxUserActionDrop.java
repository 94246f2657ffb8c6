/*
 * Handles objects dropped on a user's action area. A dropped call segment is transferred to this
 * user's extension: either a menu is opened that asks for the transfer type, or a transfer request
 * is sent at once, as set in the current user's call settings. A dropped Extension, or a User
 * through that user's default extension, starts a call from this user's extension to the target.
 * Both kinds of request are sent asynchronously through CoreServerRequestClientModule, with a
 * request id built from the current core server.
 */
package com.evleren.panel.client.pbx.user.action;

import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractComponent;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.pbx.account.conversation.action.ui.TransferTypeMenu;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.user.action.UserActionDrop;
import com.evleren.panel.client.user.action.UserActionListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.UserCallSettings;
import com.evleren.panel.lib.pbx.request.originate.OriginateToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

public class PbxUserActionDrop extends UserActionDrop {

    /**
     * Supplies the user when constructed and the active account each time a drop happens, so a
     * change of account takes effect on the next drop.
     */
    private final UserActionListener listener;
    private ClientRootUI rootUI;
    private final User user;
    
    public PbxUserActionDrop(UserActionListener listener, ClientRootUI rootUI) {
        super();
        this.user = listener.getUser();
        this.listener = listener;
        this.rootUI = rootUI;
    }

    /**
     * Objects of any other type are ignored without a response.
     */
    public void onDrop(DragAndDropEvent event, Object dropObject) {
        if (dropObject instanceof CallSegment) {
            
            CallSegment callSegment = (CallSegment) dropObject;
            Extension ext;
            // Prefers the extension of the listener's active account when that account is an
            // ExtensionAccount, and otherwise falls back to the default extension of the user
            // captured in the constructor.
            if (listener.getActiveAccount() instanceof ExtensionAccount) {
                ext = ((ExtensionAccount) listener.getActiveAccount()).getExtension();
            } else {
                ext = ClientPbxUtilities.findDefaultExtension(user);
            }
            // Settings come from the user signed in to the UI, not from the user whose action area
            // took the drop.
            UserCallSettings.TransferType transferType = ClientPbxUtilities.getUserCallSettings(rootUI.getCurrentUser()).getTransferType();
            if (transferType == UserCallSettings.TransferType.ASK) {
                // The last flag is true when the target extension is neither registered nor has
                // voicemail.
                TransferTypeMenu transferTypeMenu = new TransferTypeMenu(rootUI, ext, callSegment, !ClientPbxUtilities.isExtensionRegisteredOrHasVoicemail(ext));
                // The casts here assume the drop target is an AbstractComponent and that its
                // "mouseEvent" data is a serialized string; the menu then opens at the cursor
                // position taken from that data.
                transferTypeMenu.setAsContextMenuOf((AbstractComponent)event.getTargetDetails().getTarget());
                MouseEventDetails details = MouseEventDetails.deSerialize((String)event.getTargetDetails().getData("mouseEvent"));
                transferTypeMenu.open(details.getClientX(), details.getClientY());
            } else {
                // Only ATTENDED gives true; every other setting apart from ASK sends a transfer
                // with the flag false.
                final Request request = new TransferToExtensionRequest(rootUI.getCurrentUser(), callSegment, ext, transferType == UserCallSettings.TransferType.ATTENDED);
                rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest(){
    
                    // Success is not reported back to the user; only the error text below is
                    // supplied.
                    public boolean notifyOnSuccess() {
                        return false;
                    }
                    
                    public String getSuccessMessage() {
                        return null;
                    }
                    
                    // The id is built on every call from the current core server. For example,
                    // server id "7" gives "com.evleren.panel.server.core.pbx.action-7".
                    public String getRequestId() {
                        StringBuilder sb = new StringBuilder("com.evleren.panel.server.core.pbx.action-");
                        sb.append(rootUI.getCurrentCoreServer().getId());
                        return sb.toString();
                    }
                    
                    public Request getRequest() {
                        return request;
                    }
                    
                    public String getErrorMessage() {
                        return "There was a problem transferring the call.";
                    }
                });
            }
            
        } else if (dropObject instanceof Extension) {
            originateCallToExt((Extension) dropObject);
        } else if (dropObject instanceof User) {
            // The dropped user's default extension becomes the call destination.
            originateCallToExt(ClientPbxUtilities.findDefaultExtension((User)dropObject));
        }
    }

    /**
     * Chooses the source extension by the same rule onDrop uses for the transfer target.
     */
    private void originateCallToExt(Extension dest) {
        final Request request;
        Extension src;
        if (listener.getActiveAccount() instanceof ExtensionAccount) {
            src = ((ExtensionAccount) listener.getActiveAccount()).getExtension();
        } else {
            src = ClientPbxUtilities.findDefaultExtension(user);
        }
        // The destination comes before the source in the arguments.
        request = new OriginateToExtensionRequest(rootUI.getCurrentUser(), dest, src);
        rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest(){

            public boolean notifyOnSuccess() {
                return false;
            }
            
            public String getSuccessMessage() {
                return null;
            }
            
            // Uses the same id scheme as the transfer request, so both kinds of request go to the
            // same action id of the current core server.
            public String getRequestId() {
                StringBuilder sb = new StringBuilder("com.evleren.panel.server.core.pbx.action-");
                sb.append(rootUI.getCurrentCoreServer().getId());
                return sb.toString();
            }
            
            public Request getRequest() {
                return request;
            }
            
            public String getErrorMessage() {
                return "There was a problem initiating the call.";
            }
        });
    }

}
