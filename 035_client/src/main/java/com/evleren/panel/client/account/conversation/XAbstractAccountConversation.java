/*
 * Base for a conversation bound to one XUserAccount that keeps its set of actions and announces
 * every change through the inherited property-change and collection-change support. Subclasses
 * call the protected fire methods when the display name, weight, start time or drag object
 * changes. They add and remove actions only through the protected helpers, which initialise or
 * destroy each action and publish an ADD or REMOVE collection event. destroy removes every action
 * still held, and conversations compare by descending weight.
 */
package com.evleren.panel.client.account.conversation;

import com.evleren.panel.client.account.XAbstractStyledAccountObject;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XAbstractAccountConversation extends XAbstractStyledAccountObject implements XAccountConversation {

    private static final Logger logger = LoggerFactory.getLogger(XAbstractAccountConversation.class);
    protected XUserAccount userAccount;
    /**
     * Copy-on-write so that destroy can remove entries while iterating over this same set; each
     * loop works on a snapshot taken when it starts.
     */
    protected Set<XAccountConversationAction> accountConversationActions = new CopyOnWriteArraySet<>();


    public XAbstractAccountConversation(XUserAccount userAccount) {
        super();
        this.userAccount = userAccount;
    }

    @Override
    public XUserAccount getUserAccount() {
        return userAccount;
    }

    @Override
    public void destroy() {
        // Iterates a snapshot, so each action present at the start is removed, announced with a
        // REMOVE event and destroyed, even as the set shrinks.
        for (XAccountConversationAction accountConversationAction : accountConversationActions) {
            removeAccountConversationAction(accountConversationAction);
        }
    }

    @Override
    public Set<XAccountConversationAction> getAccountConversationActions() {
        // Returns the live set rather than a copy; adding or removing through it skips the init,
        // destroy and event steps of the helpers below.
        return accountConversationActions;
    }

    protected void fireDisplayNameUpdateEvent(String oldDisplayName, String newDisplayName) {
        propertyChangeSupport.firePropertyChange(DISPLAY_NAME_PROPERTY_NAME, oldDisplayName, newDisplayName);
    }

    protected void fireWeightUpdateEvent(int oldWeight, int newWeight) {
        propertyChangeSupport.firePropertyChange(WEIGHT_PROPERTY_NAME, oldWeight, newWeight);
    }

    protected void fireStartTimeUpdateEvent(long oldStartTime, long newStartTime) {
        propertyChangeSupport.firePropertyChange(START_TIME_PROPERTY_NAME, oldStartTime, newStartTime);
    }

    protected void fireDragObjectUpdateEvent(Object oldDragObject, String newDragObject) {
        propertyChangeSupport.firePropertyChange(DRAG_OBJECT_PROPERTY_NAME, oldDragObject, newDragObject);
    }

    protected void addAccountConversationAction(XAccountConversationAction accountConversationAction) {
        logger.debug("Adding account conversation action: {}", accountConversationAction);
        // The action is initialised with the inherited rootUI and user before it enters the set or
        // is announced to collection listeners.
        accountConversationAction.init(rootUI, user);
        accountConversationActions.add(accountConversationAction);
        collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.ADD, ACCOUNT_CONVERSATION_ACTION_COLLECTION_NAME, accountConversationAction);
    }

    protected void removeAccountConversationAction(XAccountConversationAction accountConversationAction) {
        logger.debug("Removing account conversation action: {}", accountConversationAction);
        accountConversationActions.remove(accountConversationAction);
        collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.REMOVE, ACCOUNT_CONVERSATION_ACTION_COLLECTION_NAME, accountConversationAction);
        // Destruction comes last, after the action has left the set and the REMOVE event has been
        // fired.
        accountConversationAction.destroy();
    }

    // Higher weight sorts first
    @Override
    public int compareTo(XAccountConversation o) {
        // Conversations of weight 5 and 2 compare as 2 - 5 = -3 from the weight-5 side, so the
        // weight-5 conversation is placed before the other.
        return o.getWeight() - getWeight();
    }
}
