/*
 * Presents one PBX extension as a panel account: while the current user may view the extension,
 * each of its devices is loaded as a call-segment container and watched for its "active" property,
 * and the account's status style is recomputed from those devices. init registers listeners on the
 * extension, on the permissions module and on the PBX model module. destroy removes the same
 * listeners under the same keys, so the two calls must come as a pair. The agent, DND and
 * voicemail action buttons exist only while the PBX model is loaded and a matching permission
 * holds. Drops and double clicks become asynchronous originate or transfer requests sent to the
 * current core server.
 */
package com.evleren.panel.client.pbx.account;

import com.vaadin.event.MouseEvents;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractComponent;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.action.XAccountAgentAction;
import com.evleren.panel.client.pbx.account.action.XAccountDNDAction;
import com.evleren.panel.client.pbx.account.action.XAccountVoicemailAction;
import com.evleren.panel.client.pbx.account.conversation.action.ui.TransferTypeMenu;
import com.evleren.panel.client.pbx.account.request.ConfirmedTransferRequest;
import com.evleren.panel.client.pbx.account.request.UnconfirmedTransferRequest;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.BargerCallSegment;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.UserCallSettings;
import com.evleren.panel.lib.pbx.request.originate.OriginateToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.UserComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on three channels: device collection changes on the extension, property changes on the
 * extension and its devices, and the loading and unloading of the PBX model.
 */
public class XExtensionAccount extends XCallSegmentContainerAccount implements CollectionChangeListener, PropertyChangeListener, ModelClient.ModelListener {

    private static final Logger logger = LoggerFactory.getLogger(XExtensionAccount.class);

    /**
     * Key passed to rootUI.__ to get the localized type label returned by getDisplayType.
     */
    private static final String EXTENSION_LABEL = "com_evleren_panel_client_pbx_account_ExtensionAccount_ExtensionLabel";

    /**
     * Set by modelAvailable and cleared by modelUnavailable; while it is null,
     * updateButtonVisibility removes all three action buttons.
     */
    private PBXModel pbxModel;
    /**
     * Read from the root UI after the parent's init, rather than taken from the user parameter;
     * every permission check and request in this class uses it.
     */
    private User currentUser;

    private final Extension extension;

    /**
     * Each action field is null while its button is not shown; a non-null value means it was
     * passed to addUserAccountAction and must be removed before being cleared.
     */
    private XAccountAgentAction agentAction;
    private XAccountDNDAction dndAction;
    private XAccountVoicemailAction voicemailAction;

    /**
     * Kept as a field so destroy can remove the same instance that init registered.
     */
    private final ViewCallsPermissionListener viewCallsPermissionListener = new ViewCallsPermissionListener();
    /**
     * One instance serves six permission keys, so each key registered in init needs a matching
     * removal in destroy.
     */
    private final ButtonPermissionListener buttonPermissionListener = new ButtonPermissionListener();

    public XExtensionAccount(Extension extension) {

        super();
        this.extension = extension;
    }
    
    @Override
    public void init(ClientRootUI app, User user) {

        // The parent's setup runs first; rootUI, used from here on, is an inherited field.
        super.init(app, user);

        this.currentUser = rootUI.getCurrentUser();

        // Without "extensionView" no devices are loaded here; ViewCallsPermissionListener adds
        // them later if the permission is granted.
        if (rootUI.getModule(PermissionsClientModule.class).can(currentUser, "extensionView", extension)) {

            for (Device device : extension.getDevices()) {

                addDevice(device);
            }
        }

        // Passes this as the model listener, so modelAvailable later sets pbxModel and shows the
        // allowed buttons.
        app.getModule(PbxModelClientModule.class).loadPbxModel(this);
        
        extension.addCollectionChangeListener("device", this);
        extension.addPropertyChangeListener(this);
        
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "extensionView", viewCallsPermissionListener, extension);
        
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "agentLogin", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "agentSetPenalty", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "agentPause", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "extensionSetDnd", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "voicemailOriginateTo", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "voicemailTransferTo", buttonPermissionListener, extension);
        
        // Sets the initial style even when no device was loaded; without "extensionView" this only
        // clears the styles.
        updateState();
    }
    
    @Override
    public void destroy() {
        
        super.destroy();
        
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "extensionView", viewCallsPermissionListener, extension);
        
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "agentLogin", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "agentSetPenalty", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "agentPause", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "extensionSetDnd", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "voicemailOriginateTo", buttonPermissionListener, extension);
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "voicemailTransferTo", buttonPermissionListener, extension);

        extension.removeCollectionChangeListener("device", this);
        extension.removePropertyChangeListener(this);
        
        // Unloads each current device's container and drops its "active" listener, whether or not
        // the device was loaded under the view permission.
        for (Device device : extension.getDevices()) {
            
            removeDevice(device);
        }
        
        rootUI.getModule(PbxModelClientModule.class).unloadPbxModel(this);
    }

    public Extension getExtension() {

        return extension;
    }

    /**
     * Loads the device's call segments, refreshes the style, then listens only to "active" so
     * later activity changes reach propertyChange and call updateState.
     */
    private void addDevice(Device device) {

        logger.debug("Adding device {}", device);

        loadCallSegmentContainer(device);
        updateState();
        device.addPropertyChangeListener("active", this);
    }

    private void removeDevice(Device device) {

        logger.debug("Removing device {}", device);

        unloadCallSegmentContainer(device);
        updateState();
        device.removePropertyChangeListener("active", this);
    }
    
    /**
     * Each of the three buttons is created and added when the model is loaded and any one of its
     * permissions holds, and is removed and nulled otherwise. The null checks make repeated calls
     * harmless: for example, if only "agentSetPenalty" is allowed, the first call adds agentAction
     * and later calls leave it alone.
     */
    private void updateButtonVisibility() {
        
        if (pbxModel != null && (rootUI.getModule(PermissionsClientModule.class).can(currentUser, "agentLogin", extension) || rootUI.getModule(PermissionsClientModule.class).can(currentUser, "agentSetPenalty", extension) || rootUI.getModule(PermissionsClientModule.class).can(currentUser, "agentPause", extension))) {

            if (agentAction == null) {

                agentAction = new XAccountAgentAction(this, pbxModel, extension);
                addUserAccountAction(agentAction);
            }

        } else if (agentAction != null) {

            removeUserAccountAction(agentAction);
            agentAction = null;
        }

        if (pbxModel != null && rootUI.getModule(PermissionsClientModule.class).can(currentUser, "extensionSetDnd", extension)) {

            if (dndAction == null) {

                dndAction = new XAccountDNDAction(this, extension);
                addUserAccountAction(dndAction);
            }

        } else if (dndAction != null) {

            removeUserAccountAction(dndAction);
            dndAction = null;
        }

        if (pbxModel != null && (rootUI.getModule(PermissionsClientModule.class).can(currentUser, "voicemailOriginateTo", extension) || rootUI.getModule(PermissionsClientModule.class).can(currentUser, "voicemailTransferTo", extension))) {

            if (voicemailAction == null) {

                voicemailAction = new XAccountVoicemailAction(this, extension);
                addUserAccountAction(voicemailAction);
            }

        } else if (voicemailAction != null) {

            removeUserAccountAction(voicemailAction);
            voicemailAction = null;
        }
    }
    
    /**
     * The parameter shadows the field: the dropped extension is the call's source, and
     * this.extension, the extension this account shows, is its destination.
     */
    private void handleDrop(Extension extension) {

        logger.debug("Handling drop of extension {}", extension);

        final Request request = new OriginateToExtensionRequest(currentUser, extension, this.extension);

        rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {

            public String getErrorMessage() {
                return "There was a problem initiating your call.";
            }

            public boolean notifyOnSuccess() {
                return false;
            }
            
            public String getSuccessMessage() {
                return null;
            }

            public String getRequestId() {
                // The request id joins a fixed prefix with the current core server's id; the same
                // id is used by all three originate paths in this class.
                return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
            }

            public Request getRequest() {
                return request;
            }
        });
    }
    
    /**
     * Calls from the dropped user's default extension, as found by ClientPbxUtilities, to this
     * account's extension.
     */
    private void handleDrop(User user) {

        logger.debug("Handling drop of user {}", user);

        Extension src = ClientPbxUtilities.findDefaultExtension(user);
        final Request request = new OriginateToExtensionRequest(currentUser, src, this.extension);

        rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {

            public String getErrorMessage() {
                return "There was a problem initiating your call.";
            }

            public boolean notifyOnSuccess() {
                return false;
            }

            public String getSuccessMessage() {
                return null;
            }

            public String getRequestId() {
                return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
            }

            public Request getRequest() {
                return request;
            }
        });
    }
    
    /**
     * Asks for confirmation when this extension is neither registered nor has voicemail, as
     * reported by ClientPbxUtilities.
     */
    private void handleDrop(UserComponent.ObjectDropEvent event, CallSegment callSegment) {

        logger.debug("Handling drop of call segment {}", callSegment);

        doTransferCallSegment(event, callSegment, !ClientPbxUtilities.isExtensionRegisteredOrHasVoicemail(extension));
    }
    
    private void doTransferCallSegment(UserComponent.ObjectDropEvent event, CallSegment callSegment, boolean confirm) {

        // Starts from the user's configured transfer type, which the check below may override.
        UserCallSettings.TransferType transferType = ClientPbxUtilities.getUserCallSettings(currentUser).getTransferType();
        IndexedCollection<Extension> userExtensions = ClientPbxUtilities.getUserExtensions(currentUser);

        // Only calls on one of the user's own extensions with another party can be transferred attended
        if (callSegment.getDevice() == null || callSegment.getDevice().getExtension() == null || (callSegment.getLinkedCallSegment() == null && callSegment.getDialingFromCallSegment() == null && callSegment.getDialingToCallSegments().values().isEmpty()) || !userExtensions.containsIndex("id", callSegment.getDevice().getExtension().getId())) {

            // For example, a segment ringing on another user's extension, or one with no linked or
            // dialing segment, is transferred blind even if the setting is ATTENDED or ASK.
            transferType = UserCallSettings.TransferType.BLIND;
        }

        // With ASK, the choice is left to a context menu opened on the drop target at the mouse
        // position.
        if (transferType == UserCallSettings.TransferType.ASK) {

            TransferTypeMenu transferTypeMenu = new TransferTypeMenu(rootUI, extension, callSegment, confirm);

            transferTypeMenu.setAsContextMenuOf((AbstractComponent) event.getEvent().getTargetDetails().getTarget());
            // The drop target details carry the mouse event in serialized form under "mouseEvent";
            // its client coordinates position the menu.
            MouseEventDetails details = MouseEventDetails.deSerialize((String) event.getEvent().getTargetDetails().getData("mouseEvent"));
            transferTypeMenu.open(details.getClientX(), details.getClientY());

        } else {

            UIRequest transferRequest;

            if (confirm) {

                // The attended flag is true only for ATTENDED; the confirm flag chooses between
                // the confirmed and unconfirmed wrapper, which both send the same
                // TransferToExtensionRequest.
                transferRequest = new ConfirmedTransferRequest(new TransferToExtensionRequest(currentUser, callSegment, extension, (transferType == UserCallSettings.TransferType.ATTENDED)), rootUI);

            } else {

                transferRequest = new UnconfirmedTransferRequest(new TransferToExtensionRequest(currentUser, callSegment, extension, (transferType == UserCallSettings.TransferType.ATTENDED)), rootUI);
            }

            rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(transferRequest);
        }
    }

    /**
     * For example, display name "Reception" and number "201" give "Reception «201»";
     * propertyChange rebuilds names in this same format for its update events.
     */
    public String getDisplayName() {

        return extension.getDisplayName() + " «" + extension.getExtensionNumber() + "»";
    }

    public String getShortDisplayName() {

        return extension.getExtensionNumber();
    }

    @Override
    public String getFilterString() {

        // Matches on both name and number, separated by a space and without the brackets, for
        // example "Reception 201".
        return extension.getDisplayName() + " " + extension.getExtensionNumber();
    }

    public String getDisplayType() {

        return rootUI.__(EXTENSION_LABEL);
    }
    
    public Object getDragObject() {

        return extension;
    }

    public int getSortOrder() {

        return 100;
    }

    /**
     * Extensions and users dropped here originate a call to this extension, call segments are
     * transferred to it, and any other object is ignored.
     */
    public void onDrop(UserComponent.ObjectDropEvent event) {

        Object dropObject = event.getDropObject();

        if (dropObject instanceof Extension) {

            handleDrop((Extension) dropObject);

        } else if (dropObject instanceof User) {

            handleDrop((User) dropObject);

        } else if (dropObject instanceof CallSegment) {

            handleDrop(event, (CallSegment) dropObject);
        }
    }

    /**
     * Single clicks do nothing; a double click calls this extension from the current user's
     * default extension.
     */
    public void onClick(MouseEvents.ClickEvent clickEvent) {

        if (clickEvent.isDoubleClick()) {

            Extension srcExtension = ClientPbxUtilities.findDefaultExtension(currentUser);
            
            logger.debug("{}: Attempting to originate call from {} to {}", rootUI, srcExtension, extension);
            
            final Request request = new OriginateToExtensionRequest(currentUser, srcExtension, extension);

            rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {

                public String getErrorMessage() {
                    return "There was a problem initiating your call.";
                }

                public boolean notifyOnSuccess() {
                    return false;
                }
                
                public String getSuccessMessage() {
                    return null;
                }

                public String getRequestId() {
                    return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
                }

                public Request getRequest() {
                    return request;
                }

            });
        }
    }

    @Override
    protected void updateState() {
        
        logger.debug("Updating state");

        // Every style is removed first, so an account the user may not view ends up with no status
        // style at all.
        for (String style : getStyles()) {

            removeStyle(style);
        }

        if (!rootUI.getModule(PermissionsClientModule.class).can(currentUser, "extensionView", extension)) {

            return;
        }
        
        // The extension counts as available as soon as any one of its devices is active, and as
        // unavailable when it has no devices.
        boolean available = false;

        for (Device device : extension.getDevices()) {

            if (device.isActive()) {

                available = true;
                break;
            }
        }

        setAvailable(available);

        CallSegment mostActiveCallSegment = ClientPbxUtilities.getMostActiveCallSegment(extension);
        
        // When the most active segment extends a barge segment, the style reflects only
        // availability rather than the call state.
        if (mostActiveCallSegment != null && mostActiveCallSegment.getExtendedCallSegment() != null && mostActiveCallSegment.getExtendedCallSegment() instanceof BargerCallSegment) {
            
            addStyle(available ? "user-status-color-none" : "user-status-color-unregistered");
            
        } else {

            // Otherwise the style name is derived from the extension's most active call state.
            addStyle(ClientPbxUtilities.getStyleName(ClientPbxUtilities.getMostActiveState(extension)));
        }
    }

    @Override
    protected boolean isCallSegmentPartOfThisAccount(CallSegment callSegment) {

        // A segment belongs to this account when its device is a key of the inherited watchers
        // map.
        return watchers.containsKey(callSegment.getDevice());
    }
    
    /**
     * Ignored without "extensionView"; an ADD event adds the device, and any other event type
     * removes it.
     */
    public void collectionChange(CollectionChangeEvent event) {

        if (!rootUI.getModule(PermissionsClientModule.class).can(currentUser, "extensionView", extension)) {

            return;
        }

        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            
            addDevice((Device)event.getValue());
            
        } else {

            removeDevice((Device)event.getValue());
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        
        logger.debug("PropertyChangeEvent: {}", event);

        // Both the old and the new display name are rebuilt in the getDisplayName format using the
        // current number, for example "Reception «201»" becoming "Front Desk «201»".
        if (event.getPropertyName().equals("displayName")) {
            
            fireDisplayNameUpdateEvent(event.getOldValue() + " «" + extension.getExtensionNumber() + "»", event.getNewValue() + " «" + extension.getExtensionNumber() + "»");
            
        } else if (event.getPropertyName().equals("extensionNumber")) {
            
            // A number change alters both names, so both events fire; the short name is the bare
            // number.
            fireDisplayNameUpdateEvent(extension.getDisplayName() + " «" + event.getOldValue() + "»", extension.getDisplayName() + " «" + event.getNewValue() + "»");
            fireShortDisplayNameUpdateEvent((String)event.getOldValue(), (String)event.getNewValue());

        } else if (event.getPropertyName().equals("active")) {
            
            // These events come from the per-device listeners that addDevice registered under
            // "active".
            updateState();
        }
    }
    
    @Override
    public void modelAvailable(String key, Model model) {

        // The key is ignored, and the model is assumed to be a PBXModel.
        this.pbxModel = (PBXModel) model;
        
        updateButtonVisibility();
    }

    @Override
    public void modelUnavailable(String key, Model model) {

        // Clearing the model removes all three buttons on the next visibility update.
        this.pbxModel = null;
        
        updateButtonVisibility();
    }

    /**
     * Reacts to any change of "extensionView" by re-checking it through the permissions module and
     * then adding or removing every current device. It does not use the allowed argument.
     */
    private class ViewCallsPermissionListener implements PermissionService.PermissionListener {

        public void permissionModified(User user, String key, boolean allowed, LivePermissionTarget target) {

            if (rootUI.getModule(PermissionsClientModule.class).can("extensionView", extension)) {

                for (Device device : extension.getDevices()) {

                    XExtensionAccount.this.addDevice(device);
                }

            } else {

                for (Device device : extension.getDevices()) {

                    XExtensionAccount.this.removeDevice(device);
                }

            }
        }
    }

    /**
     * A change to any of the six button permissions recomputes all three buttons at once.
     */
    private class ButtonPermissionListener implements PermissionService.PermissionListener {

        public void permissionModified(User user, String key, boolean allowed, LivePermissionTarget target) {

            updateButtonVisibility();
        }
    }
}
