package com.evleren.panel.client.pbx.account;

import com.vaadin.event.MouseEvents;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractComponent;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.conversation.action.ui.TransferTypeMenu;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer;
import com.evleren.panel.lib.pbx.model.UserCallSettings;
import com.evleren.panel.lib.pbx.request.originate.OriginateToNumberRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToNumberRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.UserComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Account for one phone number of the user's contact. Calls are linked to it through the phone
 * number call segment container whose phoneNumber equals this number.
 */
public class XPhoneNumberAccount extends XCallSegmentContainerAccount implements CollectionChangeListener, PropertyChangeListener {

    /**
     * Final, because it is both the index value for the container lookup and the value compared in
     * collectionChange.
     */
    private final PhoneNumber phoneNumber;
    private PhoneNumberCallSegmentContainer phoneNumberCallSegmentContainer;

    private static final Logger logger = LoggerFactory.getLogger(XPhoneNumberAccount.class);


    public XPhoneNumberAccount(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void init(ClientRootUI app, User user) {
        super.init(app,user);

        //look up the call segment container for this phone number and load it if there is one
        PhoneNumberCallSegmentContainer container =  user.getCollection("com.evleren.panel.pbx.user.param.phone_number_cs_collection", PhoneNumberCallSegmentContainer.class).get("phoneNumber", phoneNumber);
        // No container yet means none is loaded now. One arriving later is picked up through the
        // collection listener.
        if(container != null) {
            phoneNumberCallSegmentContainer = container;
            loadCallSegmentContainer(container);
        }

        //lastly lets add a collection change listener so we can listen changes to additions and
        //removals of call segment containers
        user.addCollectionChangeListener("com.evleren.panel.pbx.user.param.phone_number_cs_collection", this);

        //listen for updates to the phone number so we can handle when the display name,
        //short display name, and display type change
        phoneNumber.addPropertyChangeListener(this);

        // The state is computed once listeners are attached. init then leaves the account marked
        // unavailable.
        updateState();

        //lets set availability to false.
        setAvailable(false);
    }

    @Override
    public void destroy() {
        //make sure to call the super
        super.destroy();

        //remove listeners
        phoneNumber.removePropertyChangeListener(this);

        user.removeCollectionChangeListener("com.evleren.panel.pbx.user.param.phone_number_cs_collection", this);
    }

    @Override
    protected boolean isCallSegmentPartOfThisAccount(CallSegment callSegment) {
        // Membership is decided by the loaded container's call segment list, not by comparing
        // numbers.
        return phoneNumberCallSegmentContainer != null && phoneNumberCallSegmentContainer.getCallSegments().contains(callSegment);
    }

    /**
     * Handling extensions dropped on the phone number account. This will originate a call from the
     * dropped extension to the phone number.
     * @param extension the extension dropped
     */
    private void handleDrop(Extension extension) {
        logger.debug("Handling drop of extension {}", extension);
        //whenever an extension is dropped on a phone number we are going to
        //originate a call from the extension to the number.
        String filterValue = phoneNumber.getNumber();

        //strip everything but digits, * and #
        filterValue = filterValue.replaceAll("[^0-9\\*#]","");

        //now lets initiate the originate call command through the request system
        Request request = new OriginateToNumberRequest(rootUI.getCurrentUser(), extension, filterValue);

        // Every PBX action in this class uses the same request id, built from the current core
        // server's id.
        CoreServerRequestClientModule coreServerRequestClientModule = rootUI.getModule(CoreServerRequestClientModule.class);
        coreServerRequestClientModule.asyncRequest(new UIRequest() {
            @Override
            public boolean notifyOnSuccess() {
                // Success produces no notification and no message. Only the error message is shown
                // to the user.
                return false;
            }

            @Override
            public String getSuccessMessage() {
                return null;
            }

            @Override
            public String getRequestId() {
                return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
            }

            @Override
            public Request getRequest() {
                return request;
            }

            @Override
            public String getErrorMessage() {
                return "There was a problem initiating your call.";
            }
        });
    }

    /**
     * The call comes from the dropped user's default extension. If there is none, src is passed on
     * as null.
     */
    private void handleDrop(User user) {
        logger.debug("Handling drop of user {}", user);
        //so in this case the user is dropped on the account. We originate the call
        //from the dropped user's default extension
        Extension src = ClientPbxUtilities.findDefaultExtension(user);

        //the number to dial
        String filterValue = phoneNumber.getNumber();

        //strip everything but digits, * and #
        filterValue = filterValue.replaceAll("[^0-9\\*#]","");

        //now lets initiate the originate call command through the request system
        Request request = new OriginateToNumberRequest(rootUI.getCurrentUser(), src, filterValue);
        CoreServerRequestClientModule coreServerRequestClientModule = rootUI.getModule(CoreServerRequestClientModule.class);
        coreServerRequestClientModule.asyncRequest(new UIRequest() {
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
                return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
            }

            @Override
            public Request getRequest() {
                return request;
            }

            @Override
            public String getErrorMessage() {
                return "There was a problem initiating your call.";
            }
        });
    }

    /**
     * A dropped call segment is transferred to this number. The user's transfer type setting
     * decides blind, attended or ask, unless it is forced to blind below.
     */
    private void handleDrop(UserComponent.ObjectDropEvent event, CallSegment callSegment) {
        logger.debug("Handling drop of call segment {}", callSegment);
        //here we need to determine what kind of transfer we want to perform.
        String filterValue = phoneNumber.getNumber();

        //strip everything but digits, * and #
        filterValue = filterValue.replaceAll("[^0-9\\*#]","");

        //first lets check and see what the users default transfer type is
        //this is set in the users settings
        UserCallSettings.TransferType transferType = ClientPbxUtilities.getUserCallSettings(rootUI.getCurrentUser()).getTransferType();

        //fall back to a blind transfer unless the call segment is on one of the user's extensions
        //and is linked or dialing
        IndexedCollection<Extension> userExtensions = ClientPbxUtilities.getUserExtensions(rootUI.getCurrentUser());
        // A blind transfer is forced when the segment has no device extension, has no linked,
        // dialing-from or dialing-to segment, or sits on an extension the current user does not
        // own. For example, a ringing segment on another user's extension is always transferred
        // blind.
        if(callSegment.getDevice() == null || callSegment.getDevice().getExtension() == null || (
            //first check to see if we have the link call segment, dialing from call segment, or any dial to call segments.
            (callSegment.getLinkedCallSegment() == null && callSegment.getDialingFromCallSegment() == null && callSegment.getDialingToCallSegments().values().isEmpty()) ||
            //now check to see if the call segment device exist in the users extension collection
            !userExtensions.containsIndex("id", callSegment.getDevice().getExtension().getId())
        )) {
            transferType = UserCallSettings.TransferType.BLIND;
        }

        //ok now lets check and see what type of transfer type we have
        if(transferType == UserCallSettings.TransferType.ASK) {
            //so this is a very special case. Here we will show a drop down menu where the user can decide
            //between a blind or attended transfer. Lets create the menu.
            TransferTypeMenu transferTypeMenu = new TransferTypeMenu(rootUI, filterValue, callSegment, false);

            //set the menu to be a context menu for the drop target
            transferTypeMenu.setAsContextMenuOf((AbstractComponent)event.getEvent().getTargetDetails().getTarget());

            //now show the menu at the drop position.
            MouseEventDetails details = MouseEventDetails.deSerialize((String) event.getEvent().getTargetDetails().getData("mouseEvent"));
            // The ASK choice sends no request here. The menu opens at the client coordinates taken
            // from the serialized "mouseEvent" in the drop target data.
            transferTypeMenu.open(details.getClientX(), details.getClientY());
        } else {
            //whatever the setting is we are going to start the correct transfer
            //now lets initiate the transfer call command through the request system
            Request request = new TransferToNumberRequest(rootUI.getCurrentUser(), callSegment, filterValue, transferType == UserCallSettings.TransferType.ATTENDED);
            // The attended flag is true only for ATTENDED, so BLIND, including the forced case,
            // sends a blind transfer.
            CoreServerRequestClientModule coreServerRequestClientModule = rootUI.getModule(CoreServerRequestClientModule.class);
            coreServerRequestClientModule.asyncRequest(new UIRequest() {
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
                    return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
                }

                @Override
                public Request getRequest() {
                    return request;
                }

                @Override
                public String getErrorMessage() {
                    return "There was a problem transferring your call";
                }
            });
        }
    }

    @Override
    public String getDisplayName() {
        // Both display names are the raw number, which is why a "number" change fires both update
        // events in propertyChange.
        return this.phoneNumber.getNumber();
    }

    @Override
    public String getShortDisplayName() {
        return this.phoneNumber.getNumber();
    }

    @Override
    public String getDisplayType() {
        return phoneNumber.getType();
    }

    @Override
    public String getFilterString() {
        return getDisplayName();
    }

    @Override
    public Object getDragObject() {
        return phoneNumber;
    }

    @Override
    public int getSortOrder() {
        return 200;
    }

    @Override
    protected void updateState() {
        // All existing styles are removed first, so exactly one state style, taken from the most
        // active watcher state, remains.
        logger.debug("Updating state");
        //first clear any styles
        for(String style : getStyles()) {
            removeStyle(style);
        }

        //now set the style name from the most active state
        addStyle(ClientPbxUtilities.getStyleName(ClientPbxUtilities.getMostActiveState(watchers.keySet())));
    }

    /**
     * This will handle when something is dropped onto a phone number.
     * @param event the object drop event
     */
    @Override
    public void onDrop(UserComponent.ObjectDropEvent event) {
        Object dropObject = event.getDropObject();
        if(dropObject instanceof Extension) {
            // Only extensions, users and call segments are handled. Any other drop object is
            // ignored.
            handleDrop((Extension)dropObject);
        } else if(dropObject instanceof User) {
            handleDrop((User)dropObject);
        } else if(dropObject instanceof CallSegment) {
            handleDrop(event, (CallSegment)dropObject);
        }
    }

    /**
     * This will handle when a double click event is performed on the phone number account.
     * @param clickEvent
     */
    @Override
    public void onClick(MouseEvents.ClickEvent clickEvent) {
        // Single clicks do nothing. The double-click call uses the stored number as is, without
        // the digit filtering applied to drops.
        if(clickEvent.isDoubleClick()) {
            //a double click originates a call from the users default extension
            //to this phone number.

            //first step is attempt to locate the default extension for this user
            Extension srcExtension = ClientPbxUtilities.findDefaultExtension(rootUI.getCurrentUser());

            //now we use our user account, along with the src extension determined above
            //and the phonenumber as the dialing to number.
            logger.debug("{}: Attempting to originate call from {} to {}", this.rootUI, srcExtension, this.phoneNumber);

            //board the request to originate the call
            Request request = new OriginateToNumberRequest(user, srcExtension, phoneNumber.getNumber());
            CoreServerRequestClientModule coreServerRequestClientModule = rootUI.getModule(CoreServerRequestClientModule.class);
            coreServerRequestClientModule.asyncRequest(new UIRequest() {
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
                    return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
                }

                @Override
                public Request getRequest() {
                    return request;
                }

                @Override
                public String getErrorMessage() {
                    return "There was a problem initiating your call.";
                }
            });
        }
    }

    /**
     * This is called from collection change events. This is used for handling call segments being
     * added/removed and phone number call segment containers being added/removed.
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Call segment events are acted on whatever their source. Container events are filtered to
        // this phone number below.
        if(event.getCollectionName().equals("callSegment")) {
            if(event.getType() == CollectionChangeEvent.Type.ADD) {
                createPBXCallConversation((CallSegment)event.getValue());
            } else {
                removePBXCallConversation((CallSegment)event.getValue());
            }
        } else if(event.getCollectionName().equals("com.evleren.panel.pbx.user.param.phone_number_cs_collection")) {
            PhoneNumberCallSegmentContainer container = (PhoneNumberCallSegmentContainer)event.getValue();
            // Containers for other phone numbers share this collection and its listener, so only
            // equal phone numbers are loaded or unloaded.
            if(container.getPhoneNumber().equals(phoneNumber)) {
                if(event.getType() == CollectionChangeEvent.Type.ADD) {
                    phoneNumberCallSegmentContainer = container;
                    loadCallSegmentContainer(container);
                } else {
                    unloadCallSegmentContainer(container);
                    phoneNumberCallSegmentContainer = null;
                }
            }
        }
    }

    /**
     * Handles updating the phone numbers display name and display type..
     * @param event
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        //check and see if it is the phone number updating
        if(event.getPropertyName().equals("number")) {
            // Old and new values are cast to String, which matches the number property feeding
            // both display names.
            fireDisplayNameUpdateEvent((String)event.getOldValue(), (String)event.getNewValue());
            fireShortDisplayNameUpdateEvent((String)event.getOldValue(), (String)event.getNewValue());
        } else if(event.getPropertyName().equals("type")) {
            //here we are going to update the display type...
            fireDisplayTypeUpdateEvent((String)event.getOldValue(), (String)event.getNewValue());
        }
    }
}
