/*
 * Base for accounts that hold an availability flag, an ordered list of conversations and a set of
 * actions. Adding a conversation or action first initialises it with this account's rootUI and
 * user, then stores it and fires an ADD collection event. Removing drops it, fires REMOVE, then
 * destroys it. destroy runs that removal path for every conversation and action, so listeners see
 * a REMOVE for each child. The fire helpers send property events through the inherited
 * propertyChangeSupport under the name constants from XUserAccount.
 */
package com.evleren.panel.client.account;

import com.evleren.panel.client.account.conversation.XAccountConversation;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class XAbstractUserAccount extends XAbstractStyledAccountObject implements XUserAccount {
	
  /**
   * Starts false, so a new account reads as unavailable until a subclass calls setAvailable(true).
   */
  protected boolean available = false;

  protected List<XAccountConversation> accountConversations = new CopyOnWriteArrayList<XAccountConversation>();
  protected Set<XUserAccountAction> userAccountActions = new CopyOnWriteArraySet<XUserAccountAction>();

  @Override
  public boolean isAvailable() {
    return available;
  }

  @Override
  public List<XAccountConversation> getAccountConversations() {
    // Returns the field itself rather than a copy, so callers see later additions and removals.
    return accountConversations;
  }

  @Override
  public Set<XUserAccountAction> getUserAccountActions() {
    return userAccountActions;
  }

  @Override
  public void destroy() {
    // Removing from a copy-on-write list while iterating it is allowed, because the loop walks the
    // snapshot taken when it started.
    for (XAccountConversation accountConversation : accountConversations) {
      removeAccountConversation(accountConversation);
    }

    for (XUserAccountAction userAccountAction : userAccountActions) {
      removeUserAccountAction(userAccountAction);
    }
  }

  protected void fireDisplayNameUpdateEvent(String oldDisplayName, String newDisplayName) {
    propertyChangeSupport.firePropertyChange(DISPLAY_NAME_PROPERTY_NAME, oldDisplayName, newDisplayName);
  }

  protected void fireShortDisplayNameUpdateEvent(String oldShortDisplayName, String newShortDisplayName) {
    propertyChangeSupport.firePropertyChange(SHORT_DISPLAY_NAME_PROPERTY_NAME, oldShortDisplayName, newShortDisplayName);
  }

  protected void fireDisplayTypeUpdateEvent(String oldDisplayType, String newDisplayType) {
    propertyChangeSupport.firePropertyChange(DISPLAY_TYPE_PROPERTY_NAME, oldDisplayType, newDisplayType);
  }

  protected void fireDragObjectUpdateEvent(Object oldDragObject, String newDragObject) {
    propertyChangeSupport.firePropertyChange(DRAG_OBJECT_PROPERTY_NAME, oldDragObject, newDragObject);
  }

  protected void setAvailable(boolean available) {
    boolean previousAvailable = this.available;
    this.available = available;
    // This boolean overload fires no event when the value is unchanged; for example,
    // setAvailable(false) on a new account notifies no one.
    propertyChangeSupport.firePropertyChange(AVAILABLE_PROPERTY_NAME, previousAvailable, available);
  }

  protected void addAccountConversation(XAccountConversation accountConversation) {
    // rootUI and user are null until this account's own init has run, so conversations added
    // before that are bound to null. Init runs before the ADD event so that listeners get a
    // conversation that is already bound.
    accountConversation.init(rootUI, user);
    accountConversations.add(accountConversation);
    collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.ADD, ACCOUNT_CONVERSATION_COLLECTION_NAME, accountConversation);
  }

  protected void removeAccountConversation(XAccountConversation accountConversation) {
    accountConversations.remove(accountConversation);
    collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.REMOVE, ACCOUNT_CONVERSATION_COLLECTION_NAME, accountConversation);
    // The conversation is destroyed only after the REMOVE event, so listeners can still read it
    // while they handle the event.
    accountConversation.destroy();
  }

  protected void addUserAccountAction(XUserAccountAction userAccountAction) {
    userAccountAction.init(rootUI, user);
    userAccountActions.add(userAccountAction);
    collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.ADD, USER_ACCOUNT_ACTION_COLLECTION_NAME, userAccountAction);
  }

  protected void removeUserAccountAction(XUserAccountAction userAccountAction) {
    userAccountActions.remove(userAccountAction);
    collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.REMOVE, USER_ACCOUNT_ACTION_COLLECTION_NAME, userAccountAction);
    userAccountAction.destroy();
  }

  @Override
  public int compareTo(XUserAccount o) {
    // Orders by subtracting sort orders: 3 against 5 gives -2, so the lower sort order comes
    // first. Equal orders compare as 0, with no tie-break on name.
    return getSortOrder() - o.getSortOrder();
  }
}
