/*
 * Base for accounts whose calls live in CallSegmentContainer instances. A subclass loads each
 * container it cares about, and a watcher on that container re-checks a segment whenever the
 * segment gains or loses a dialing, linked or extended relation. A segment with any such relation
 * gets one XPBXAccountCallConversation, registered through addAccountConversation, and a segment
 * without one loses it. Each creation or removal is followed by the subclass's updateState.
 * destroy tears down every watcher and forgets all conversations.
 */
package com.evleren.panel.client.pbx.account;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.XAbstractUserAccount;
import com.evleren.panel.client.pbx.CallSegmentContainerStateWatcher;
import com.evleren.panel.client.pbx.account.conversation.XPBXAccountCallConversation;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.BargerCallSegment;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallSegmentContainer;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XCallSegmentContainerAccount extends XAbstractUserAccount {

    private static final Logger logger = LoggerFactory.getLogger(XCallSegmentContainerAccount.class);

    /**
     * One watcher per loaded container; an entry in this map marks the container as loaded.
     */
    protected Map<CallSegmentContainer, CallStateWatcher> watchers = new BPConcurrentHashMap<CallSegmentContainer, CallStateWatcher>();

    /**
     * At most one conversation per segment. Create and remove check this map first, so repeated
     * calls do nothing.
     */
    protected Map<CallSegment, XPBXAccountCallConversation> callSegmentToCallConversationMap = new BPConcurrentHashMap<CallSegment, XPBXAccountCallConversation>();

    @Override
    public void init(ClientRootUI app, User user) {
        super.init(app, user);
    }

    @Override
    public void destroy() {

        // The base teardown runs before the watchers are destroyed and both maps are emptied.
        super.destroy();

        for (CallStateWatcher watcher : watchers.values()) {
            watcher.destroy();
        }

        // Clean up any watchers we have
        watchers.clear();

        // Clean up all of the CallSegments
        callSegmentToCallConversationMap.clear();

    }

    protected void loadCallSegmentContainer(CallSegmentContainer callSegmentContainer) {

        // Loading a container that is already loaded does nothing.
        if (watchers.containsKey(callSegmentContainer)) {
            return;
        }

        logger.debug("Loading call segment container {}", callSegmentContainer);

        // There shouldn't be anything in the call segment container as we should watch
        // them as they are added. However I want to run the algorithm to make sure that
        // nothing is missed.
        for (CallSegment callSegment : callSegmentContainer.getCallSegments()) {
            updateCallSegmentCallStatus(callSegment);
        }

        // The watcher is stored before init, so the map already reports the container as loaded
        // while the watcher starts.
        CallStateWatcher watcher = new CallStateWatcher(callSegmentContainer);
        watchers.put(callSegmentContainer, watcher);
        watcher.init();
    }

    protected void unloadCallSegmentContainer(CallSegmentContainer callSegmentContainer) {

        logger.debug("Unloading call segment container {}", callSegmentContainer);

        // Unloading a container that was never loaded, or was already unloaded, returns here.
        // Otherwise the watcher is destroyed and removed before the conversations of the
        // container's current segments are dropped.
        CallStateWatcher watcher = watchers.get(callSegmentContainer);
        if (watcher == null) {
            return;
        }
        watcher.destroy();

        watchers.remove(callSegmentContainer);

        // Clean up all of the CallSegments
        for (CallSegment callSegment : callSegmentContainer.getCallSegments()) {
            removePBXCallConversation(callSegment);
        }

    }

    protected abstract boolean isCallSegmentPartOfThisAccount(CallSegment callSegment);

    protected abstract void updateState();

    /**
     * Synchronized with removal, so the check on the map and the put cannot interleave.
     * updateState runs only when a conversation is actually created.
     */
    protected synchronized void createPBXCallConversation(CallSegment callSegment) {

        if (callSegmentToCallConversationMap.containsKey(callSegment)) {
            return;
        }

        logger.debug("Creating PBX call conversation for call segment {}", callSegment);

        XPBXAccountCallConversation conversation = new XPBXAccountCallConversation(this, callSegment);
        callSegmentToCallConversationMap.put(callSegment, conversation);
        addAccountConversation(conversation);

        updateState();
    }

    protected synchronized void removePBXCallConversation(CallSegment callSegment) {

        // The conversation is removed from the account before it leaves the map. updateState runs
        // only if a conversation existed.
        XPBXAccountCallConversation conversation = callSegmentToCallConversationMap.get(callSegment);
        if (conversation == null) {
            return;
        }

        logger.debug("Removing PBX call conversation for call segment {}", callSegment);

        removeAccountConversation(conversation);
        callSegmentToCallConversationMap.remove(callSegment);

        updateState();

    }

    /**
     * Example: a segment that gains a linked segment gets a conversation. When the link goes and
     * no other relation remains, the same call removes that conversation.
     */
    protected void updateCallSegmentCallStatus(CallSegment callSegment) {

        if (doesCallSegmentHaveCallState(callSegment)) {
            createPBXCallConversation(callSegment);
        } else {
            removePBXCallConversation(callSegment);
        }
    }

    /**
     * True when the segment is dialed from another segment, dials at least one other, is linked,
     * or has an extended segment that is not a BargerCallSegment. A segment whose only relation is
     * a barger extension therefore yields false.
     */
    protected static boolean doesCallSegmentHaveCallState(CallSegment callSegment) {

        // Regardless, lets look at the call state to determine
        // if we need to create a conversation or destroy it
        if (callSegment.getDialingFromCallSegment() != null || !callSegment.getDialingToCallSegments().values().isEmpty() || callSegment.getLinkedCallSegment() != null
                || (callSegment.getExtendedCallSegment() != null && !(callSegment.getExtendedCallSegment() instanceof BargerCallSegment))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each hook first lets the base watcher do its work, then re-checks the segment whose
     * relations changed. That is the parent for linked and dialing-to changes, and the
     * dialing-from segment for dialing-from changes.
     */
    private class CallStateWatcher extends CallSegmentContainerStateWatcher {

        public CallStateWatcher(CallSegmentContainer callSegmentContainer) {
            super(callSegmentContainer);
        }

        @Override
        protected synchronized void addCallSegment(CallSegment callSegment) {
            super.addCallSegment(callSegment);
            updateCallSegmentCallStatus(callSegment);
        }

        @Override
        protected synchronized void removeCallSegment(CallSegment callSegment) {
            super.removeCallSegment(callSegment);
            // A removed segment loses its conversation outright, without the state check.
            removePBXCallConversation(callSegment);
        }

        @Override
        protected void addLinkedCallSegment(CallSegment parentCallSegment, CallSegment linkedCallSegment) {
            super.addLinkedCallSegment(parentCallSegment, linkedCallSegment);
            updateCallSegmentCallStatus(parentCallSegment);
        }

        @Override
        protected void removeLinkedCallSegment(CallSegment parentCallSegment, CallSegment linkedCallSegment) {
            super.removeLinkedCallSegment(parentCallSegment, linkedCallSegment);
            updateCallSegmentCallStatus(parentCallSegment);
        }
        
        @Override
        protected void addDialingToCallSegment(CallSegment parentCallSegment, CallSegment dialingToCallSegment) {
            super.addDialingToCallSegment(parentCallSegment, dialingToCallSegment);
            updateCallSegmentCallStatus(parentCallSegment);
        }

        @Override
        protected void removeDialingToCallSegment(CallSegment parentCallSegment, CallSegment dialingToCallSegment) {
            super.removeDialingToCallSegment(parentCallSegment, dialingToCallSegment);
            updateCallSegmentCallStatus(parentCallSegment);
        }

        @Override
        protected void addDailingFromCallSegment(CallSegment dailingFromCallSegment, CallSegment callSegment) {
            super.addDailingFromCallSegment(dailingFromCallSegment, callSegment);
            updateCallSegmentCallStatus(dailingFromCallSegment);
        }

        @Override
        protected void removeDailingFromCallSegment(CallSegment dailingFromCallSegment, CallSegment callSegment) {
            super.removeDailingFromCallSegment(dailingFromCallSegment, callSegment);
            updateCallSegmentCallStatus(dailingFromCallSegment);
        }

        @Override
        protected void addExtendedCallSegment(CallSegment callSegment, ExtendedCallSegment extendedCallSegment) {
            super.addExtendedCallSegment(callSegment, extendedCallSegment);
            updateCallSegmentCallStatus(callSegment);
        }

        @Override
        protected void removeExtendedCallSegment(CallSegment callSegment, ExtendedCallSegment extendedCallSegment) {
            super.removeExtendedCallSegment(callSegment, extendedCallSegment);
            updateCallSegmentCallStatus(callSegment);
        }

    }

}
