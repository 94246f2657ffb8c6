/*
 * Represents one phone number of a user as an account and turns the call segments of that number's
 * PhoneNumberCallSegmentContainer into one PBXAccountCallConversation each. The container is found
 * in the user's phone-number call-segment collection by its phoneNumber property. If it is not
 * there when the account is built, the account listens to that collection until a matching
 * container is added. setCallSegmentContainer is the only place that changes the held container:
 * it drops the old container's conversations and subscription, then builds conversations for the
 * new one and subscribes to its callSegment changes. shutdown detaches from both the collection
 * and the container.
 */
package com.evleren.panel.client.pbx.account;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.AccountAttentionListener;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.account.conversation.AccountConversationListener;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.pbx.account.ui.CompactMePhoneNumberView;
import com.evleren.panel.client.pbx.account.ui.ExpandedMePhoneNumberView;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The PhoneNumberAccount class represents a UserAccount for a phone number.
 */
public class PhoneNumberAccount extends UserAccount implements CollectionChangeListener {
    
    /**
     * PhoneNumber
     */
    private final PhoneNumber number;
    
    /**
     * User
     */
    private final User user;
    
    /**
     * Call Segment Container
     */
    private PhoneNumberCallSegmentContainer callSegmentContainer;
    
    /**
     * Conversation Map
     */
    private final Map<CallSegment,PBXAccountCallConversation> conversations;
    
    /**
     * Conversation Listener Set
     */
    private final Set<AccountConversationListener> conversationListeners;
    
    /**
     * Constructor.
     * 
     * @param user User
     * @param number PhoneNumber
     * @param accountListener UserAccountListener
     */
    public PhoneNumberAccount(User user, PhoneNumber number,
            UserAccountListener accountListener) {
        super();
        
        // conversations is a plain HashMap keyed by CallSegment. It is changed only through
        // addCallSegment and removeCallSegment.
        conversations = new HashMap<CallSegment,PBXAccountCallConversation>();
        // The listener set is copy-on-write, so notification loops iterate over a snapshot while
        // listeners are added or removed.
        conversationListeners = new CopyOnWriteArraySet<AccountConversationListener>();
        
        this.number = number;
        this.user = user;
        
        // The container for this number is looked up by its phoneNumber property; null means none
        // exists yet.
        PhoneNumberCallSegmentContainer container = 
                user.getCollection("com.evleren.panel.pbx.user.param.phone_number_cs_collection", PhoneNumberCallSegmentContainer.class)
                .get("phoneNumber", number);
        
        if (container != null) {
            setCallSegmentContainer(container);
        }
        else {
            // The user subscription is made only when no container exists yet. collectionChange
            // attaches the container once an ADD event for it arrives.
            user.addCollectionChangeListener("com.evleren.panel.pbx.user.param.phone_number_cs_collection", this);
        }
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#shutdown()
     */
    @Override
    public void shutdown() {
        // Clearing the container shuts down the conversation for each segment the container
        // currently holds and reports each removal to the conversation listeners.
        super.shutdown();
        
        user.removeCollectionChangeListener("com.evleren.panel.pbx.user.param.phone_number_cs_collection", this);
        setCallSegmentContainer(null);
    }
    
    /**
     * Gets the PhoneNumber  this account is associated with.
     * 
     * @return PhoneNumber
     */
    public PhoneNumber getNumber() {
        return number;
    }
    
    /**
     * Sets the CallSegmentContainer.
     * 
     * @param callSegmentContainer CallSegmentContainer
     */
    private void setCallSegmentContainer(PhoneNumberCallSegmentContainer callSegmentContainer) {
        // Teardown old call segments
        if (this.callSegmentContainer != null) {
            // The subscription is dropped first, so segment events from the old container stop
            // reaching this account while its conversations are removed.
            this.callSegmentContainer.removeCollectionChangeListener("callSegment", this);
            
            for (CallSegment callSegment : this.callSegmentContainer.getCallSegments()) {
                removeCallSegment(callSegment);
            }
        }
        
        // Build new call segments
        this.callSegmentContainer = callSegmentContainer;
        
        // Passing null leaves the account with no container and no conversations. Otherwise
        // conversations are built for the segments already present, and only then does the account
        // subscribe for later changes.
        if (this.callSegmentContainer != null) {
            for (CallSegment callSegment : this.callSegmentContainer.getCallSegments()) {
                addCallSegment(callSegment);
            }
            
            this.callSegmentContainer.addCollectionChangeListener("callSegment", this);
        }
    }
    
    /**
     * Adds a CallSegment.
     * 
     * @param callSegment CallSegment
     */
    private void addCallSegment(CallSegment callSegment) {
        // No conversation listener is told here. A listener registered later is offered the
        // existing conversations by registerAccountConversationListener.
        PBXAccountCallConversation conversation = new PBXAccountCallConversation(this, number, callSegment);
        conversations.put(callSegment, conversation);
    }
    
    /**
     * Removes a CallSegment.
     * 
     * @param callSegment CallSegment
     */
    private void removeCallSegment(CallSegment callSegment) {
        // The conversation is shut down before the listeners hear of its removal.
        PBXAccountCallConversation conversation = conversations.remove(callSegment);
        conversation.shutdown();
        
        for (AccountConversationListener listener : conversationListeners) {
            listener.accountConversationRemoved(conversation);
        }
    }
    
    /**
     * Builds the View Component based on the provided rendering parameters.
     * 
     * @param app Application
     * @param listener UserAccountListener
     * 
     * @return Component
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    public Component buildView(ClientRootUI app, UserAccountListener listener, ViewType viewType, Party party) {
        // Only the FIRST party gets a view: EXPANDED builds the expanded view, and every other
        // view type builds the compact one. Any other party returns null.
        Component component = null;
        
        switch (party) {
            case FIRST:
                if (viewType == ViewType.EXPANDED) {
                    component = new ExpandedMePhoneNumberView(app, listener, this);
                }
                else {
                    component = new CompactMePhoneNumberView(app, listener, this);
                }
        }
        
        return component;
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#getSortOrder()
     */
    @Override
    public int getSortOrder() {
        return 200;
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return number.getNumber();
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#getDragObject()
     */
    @Override
    public Object getDragObject() {
        return number;
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#getUser()
     */
    @Override
    public User getUser() {
        return user;
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#isNeedsAttention()
     */
    @Override
    public boolean isNeedsAttention() {
        // Phone-number accounts never need attention. setNeedsAttention is a no-op, and attention
        // listeners are not kept.
        return false;
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#registerAccountConversationListener(com.evleren.panel.client.account.conversation.AccountConversationListener)
     */
    @Override
    public void registerAccountConversationListener(AccountConversationListener listener) {
        // The listener is stored before the loop, so it also hears later removals of the
        // conversations that exist now. Each existing conversation is offered to it through
        // addIfActivated.
        conversationListeners.add(listener);
        
        for (PBXAccountCallConversation conv : conversations.values()) {
            conv.addIfActivated(listener);
        }
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#unregisterAccountConversationListener(com.evleren.panel.client.account.conversation.AccountConversationListener)
     */
    @Override
    public void unregisterAccountConversationListener(AccountConversationListener listener) {
        conversationListeners.remove(listener);
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#getConversationListeners()
     */
    @Override
    public Set<AccountConversationListener> getConversationListeners() {
        // The live listener set is returned, not a copy.
        return conversationListeners;
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#setNeedsAttention(boolean)
     */
    @Override
    public void setNeedsAttention(boolean needsAttention) {
        // do nothing
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#registerAccountAttentionListener(com.evleren.panel.client.account.AccountAttentionListener)
     */
    @Override
    public void registerAccountAttentionListener(AccountAttentionListener listener) {
        // do nothing
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#unregisterAccountAttentionListener(com.evleren.panel.client.account.AccountAttentionListener)
     */
    @Override
    public void unregisterAccountAttentionListener(AccountAttentionListener listener) {
        // do nothing
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#getAccountAttentionListeners()
     */
    @Override
    public Set<AccountAttentionListener> getAccountAttentionListeners() {
        // Returns null rather than an empty set, so callers must check before iterating.
        return null;
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#getAccountObject()
     */
    @Override
    public Object getAccountObject() {
        return number;
    }
    
    /**
     * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Container events come from the subscription on the user's collection; segment events
        // come from the subscription on the held container.
        if (event.getValue() instanceof PhoneNumberCallSegmentContainer) {
            PhoneNumberCallSegmentContainer container = (PhoneNumberCallSegmentContainer) event.getValue();
            
            // Events about the container currently held, or the addition of the container for
            // this number, are acted on. A removal detaches it and drops its conversations.
            PhoneNumberCallSegmentContainer matching = 
                    user.getCollection("com.evleren.panel.pbx.user.param.phone_number_cs_collection", PhoneNumberCallSegmentContainer.class)
                    .get("phoneNumber", number);
            // Example: with no container held, an ADD for this number's container attaches it. An
            // ADD for another number's container matches neither test and is ignored. An ADD for
            // the held container tears down and rebuilds its conversations.
            if (container.equals(callSegmentContainer)
                    || (event.getType() == CollectionChangeEvent.Type.ADD && container.equals(matching))) {
                if (event.getType() == CollectionChangeEvent.Type.ADD) {
                    setCallSegmentContainer(container);
                }
                else {
                    setCallSegmentContainer(null);
                }
            }
        }
        else if (event.getValue() instanceof CallSegment) {
            CallSegment callSegment = (CallSegment) event.getValue();
            // Any event type other than ADD on a segment is treated as its removal.
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                addCallSegment(callSegment);
            }
            else {
                removeCallSegment(callSegment);
            }
        }
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#getFilterString()
     */
    @Override
    public String getFilterString() {
        return number.getNumber();
    }

    /**
     * @see com.evleren.panel.client.account.UserAccount#getId()
     */
    @Override
    public String getId() {
        // The number string also serves as the display name and the filter text, so two accounts
        // for equal numbers report the same id.
        return number.getNumber();
    }

}
