/*
 * Tracks one call segment of a user account and publishes it to the account's conversation
 * listeners as a live conversation. It listens to the segment's properties, to its
 * "dialingToCallSegment" collection, and to the "onHold" property of whichever segment is linked
 * to it. On every event it recomputes the most active state with ClientPbxUtilities, maps that
 * state to a status and compares it with the previous state. Leaving NONE announces an add,
 * returning to NONE announces a removal, and any other change while not NONE announces an update.
 * shutdown detaches all of these listeners and announces the removal if the conversation is still
 * active.
 */
package com.evleren.panel.client.pbx.account.conversation;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.conversation.AccountConversation;
import com.evleren.panel.client.account.conversation.AccountConversationActionListener;
import com.evleren.panel.client.account.conversation.AccountConversationListener;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.ClientPbxUtilities.CallSegmentState;
import com.evleren.panel.client.pbx.account.conversation.ui.CompactCallComponent;
import com.evleren.panel.client.pbx.account.conversation.ui.CustomCallComponent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.pbx.model.CallSegment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBXAccountCallConversation extends AccountConversation implements PropertyChangeListener, CollectionChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(PBXAccountCallConversation.class);
    
    /**
     * The numbers fall from dialing (100) to none (0); the strings are style names.
     */
    public static final Status STATUS_DIALING = new Status(100, "user-status-color-dialing");
    public static final Status STATUS_RINGING = new Status(90, "user-status-color-ringing");
    public static final Status STATUS_ON_HOLD = new Status(80, "user-status-color-hold");
    public static final Status STATUS_LINKED = new Status(70, "user-status-color-externalCall");
    public static final Status STATUS_INTERNAL_LINKED = new Status(60, "user-status-color-internalCall");
    public static final Status STATUS_NONE = new Status(0, "user-status-color-none");
    
    private final UserAccount account;
    private final CallSegment callSegment;
    /**
     * Passed only to the compact view.
     */
    private final ModelObject parent;
    private Status status;
    /**
     * The last computed state; each event compares it with the new one to pick add, remove or
     * update.
     */
    private CallSegmentState state;
    
    public PBXAccountCallConversation(UserAccount account, ModelObject parent, CallSegment callSegment) {
        logger.debug("Initializing new PBXAccountCallConversation: [account={},conv={}]", account, this);
        this.parent = parent;
        this.account = account;
        this.callSegment = callSegment;
        
        this.callSegment.addPropertyChangeListener(this);
        this.callSegment.addCollectionChangeListener("dialingToCallSegment", this);
        // Only the segment linked at this point is watched here; later links are handled in
        // propertyChange.
        if (this.callSegment.getLinkedCallSegment() != null) {
            this.callSegment.getLinkedCallSegment().addPropertyChangeListener("onHold", this);
        }
        
        // A segment that is already active is announced at once; otherwise the add waits for the
        // first change out of NONE.
        this.state = ClientPbxUtilities.getMostActiveState(callSegment);
        updateStatus(state);
        if (status != STATUS_NONE) {
            activateAndAdd();
        }
    }

    @Override
    public UserAccount getAccount() {
        return account;
    }

    @Override
    public Status getStatus() {
        return status;
    }
    
    public CallSegment getCallSegment() {
        return callSegment;
    }

    /**
     * Every view type other than COMPACT gets the expanded component.
     */
    @Override
    public Component buildView(ClientRootUI app, ViewType viewType, Party party, AccountConversationActionListener actionListener) {
        if (viewType == ViewType.COMPACT) {
            return buildCompactView(app, actionListener, party);
        } else {
            return buildExpandedView(app, party);
        }
    }


    private Component buildCompactView(ClientRootUI app, AccountConversationActionListener actionListener, Party party) {
        return new CompactCallComponent(app, parent, this, actionListener, party);
    }

    private Component buildExpandedView(ClientRootUI app, Party party) {
        return new CustomCallComponent(app, this);
    }
    
    public void shutdown() {
        callSegment.removePropertyChangeListener(this);
        callSegment.removeCollectionChangeListener("dialingToCallSegment", this);
        // propertyChange moves the onHold listener to each new linked segment, so the current link
        // is the one to detach.
        if (callSegment.getLinkedCallSegment() != null) {
            callSegment.getLinkedCallSegment().removePropertyChangeListener("onHold", this);
        }


        // Removal is announced only when listeners were last told of an add, that is, when the
        // state is not NONE.
        if (this.state != CallSegmentState.NONE) {
            for (AccountConversationListener listener : getConversationListeners()) {
                listener.accountConversationRemoved(this);
            }
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        CallSegmentState oldState = this.state;

        // Any event whose source is not a CallSegment throws IllegalArgumentException.
        if (!(event.getSource() instanceof CallSegment)) {
            throw new IllegalArgumentException("PropertyChangeEvent for unknown type.");
        }
        
        // Only a linkedCallSegment change on this segment moves the onHold listener. onHold events
        // from the linked segment skip this block and only cause a recompute.
        if (event.getSource().equals(callSegment)) {
            if (event.getPropertyName().equals("linkedCallSegment")) {
                if (event.getOldValue() != null) {
                    ((CallSegment) event.getOldValue()).removePropertyChangeListener("onHold", this);
                }
                if (event.getNewValue() != null) {
                    ((CallSegment) event.getNewValue()).addPropertyChangeListener("onHold", this);
                }
            }            
        }
        state = ClientPbxUtilities.getMostActiveState(callSegment);
        updateStatus(state);
        
        // Example: NONE to RINGING adds, RINGING to ON_CALL updates, ON_CALL to NONE removes, and
        // NONE to NONE notifies nobody.
        if (oldState == CallSegmentState.NONE && state != CallSegmentState.NONE) {
            activateAndAdd();
        } else if (oldState != CallSegmentState.NONE && state == CallSegmentState.NONE) {
                deactivateAndRemove();
        } else if (state != CallSegmentState.NONE) {
            update();
        }
    }
    
    /**
     * A null argument is replaced by a fresh computation. Any state not listed, NONE included,
     * maps to STATUS_NONE.
     */
    private void updateStatus(CallSegmentState newState) {
        if (newState == null) {
            newState = ClientPbxUtilities.getMostActiveState(callSegment);
        }
        logger.debug("Most active state: {}", newState);
        switch (newState) {
        case HOLD:
            status = STATUS_ON_HOLD;
            break;
        case ON_INTERNAL_CALL:
            status = STATUS_INTERNAL_LINKED;
            break;
        case ON_CALL:
            status = STATUS_LINKED;
            break;
        case DIALING:
            status = STATUS_DIALING;
            break;
        case RINGING:
            status = STATUS_RINGING;
            break;
        default:
            status = STATUS_NONE;
        }
        logger.debug("Setting conversation status: [s={},conv={}]", status, this);
        // Listeners are told by the caller, according to the state transition.
    }
    
    /**
     * Lets a listener registered after the conversation became active receive the add it would
     * otherwise miss.
     */
    public void addIfActivated(AccountConversationListener listener) {
        if (status != STATUS_NONE) {
            logger.debug("Adding existing AccountCallConversation to new AccountConversationListener: {}", this);
            listener.accountConversationAdded(this);
        }
    }

    /**
     * The set belongs to the account and is shared with that account's other conversations.
     */
    private Set<AccountConversationListener> getConversationListeners() {
        return account.getConversationListeners();
    }
    
    private void activateAndAdd() {
        logger.debug("Adding conversation to {} listeners: [conv={}]", getConversationListeners().size(), this);
        for (AccountConversationListener listener : getConversationListeners()) {
            listener.accountConversationAdded(this);
        }
    }
    
    private void deactivateAndRemove() {
        for (AccountConversationListener listener : getConversationListeners()) {
            listener.accountConversationRemoved(this);
        }
    }
    
    private void update() {
        for (AccountConversationListener listener : getConversationListeners()) {
            listener.accountConversationUpdated(this);
        }
    }


    @Override
    public long getTimeStamp() {

        // Ordered by the segment's most recent timer event time.
        return callSegment.getLastTimerEventTime();
    }


    @Override
    public boolean isInactive() {
        // A live call conversation is never inactive.
        return false;
    }


    /**
     * Runs when the dialingToCallSegment collection changes. It applies the same transition rules
     * as propertyChange but does not check the event source.
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        CallSegmentState oldState = this.state;
        
        state = ClientPbxUtilities.getMostActiveState(callSegment);
        updateStatus(state);
        
        if (oldState == CallSegmentState.NONE && state != CallSegmentState.NONE) {
            activateAndAdd();
        } else if (oldState != CallSegmentState.NONE && state == CallSegmentState.NONE) {
                deactivateAndRemove();
        } else if (state != CallSegmentState.NONE) {
            update();
        }
        
    }
}
