package com.evleren.panel.client.account;

import com.vaadin.event.MouseEvents;
import com.evleren.panel.client.account.conversation.XAccountConversation;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.vaadin.ui.UserComponent;

import java.util.List;
import java.util.Set;

/**
 * Natural ordering is defined by implementations, and XAbstractUserAccount orders by sort order.
 */
public interface XUserAccount extends XStyledAccountObject, Comparable<XUserAccount> {
	
  /**
   * Property names used in change events fired by XAbstractUserAccount. Listeners match on these
   * exact strings.
   */
  public static final String DISPLAY_NAME_PROPERTY_NAME = "displayName";
  public static final String SHORT_DISPLAY_NAME_PROPERTY_NAME = "shortDisplayName";
  public static final String AVAILABLE_PROPERTY_NAME = "available";
  public static final String DISPLAY_TYPE_PROPERTY_NAME = "displayType";
  public static final String DRAG_OBJECT_PROPERTY_NAME = "dragObject";

  /**
   * Collection names carried by the ADD and REMOVE events for conversations and actions.
   */
  public static final String ACCOUNT_CONVERSATION_COLLECTION_NAME = "accountConversation";
  public static final String USER_ACCOUNT_ACTION_COLLECTION_NAME = "userAccountAction";
  
  public User getUser();
  
  /**
   * Returns the user-friendly name to display for this UserAccount.
   * 
   * @return user-friendly name to display for this UserAccount.
   */
  public String getDisplayName();

  /**
   * Returns the short user-friendly name to display for this UserAccount.
   * 
   * @return short user-friendly name to display for this UserAccount.
   */
  public String getShortDisplayName();

  /**
   * Return the availability state of the user account.
   * 
   * @return true if the user account status is 'available', otherwise false.
   */
  public boolean isAvailable();

  /**
   * Returns a user-friendly type of account for display purposes.
   * 
   * @return user-friendly type of account.
   */
  public String getDisplayType();
  
  /**
   * Obtains a string suitable for being used in filtering this UserAccount.
   * 
   * @return String used as an attribute for filtering in the UserAccount.
   */
  public String getFilterString();
  
  public Object getDragObject();
  
  public int getSortOrder();
  
  public List<XAccountConversation> getAccountConversations();
  
  public Set<XUserAccountAction> getUserAccountActions();
  
  /**
   * Called when an object is dropped onto this account's UserComponent.
   */
  public void onDrop(UserComponent.ObjectDropEvent event);
  
  /**
   * Called when this account's component is clicked.
   */
  public void onClick(MouseEvents.ClickEvent event);
}
