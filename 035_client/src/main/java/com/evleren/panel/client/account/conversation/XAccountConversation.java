/*
 * Contract for a conversation on a user account that exposes its display name, start time, drag
 * object, weight and actions. It also fixes the property and collection names carried by its
 * change events.
 */
package com.evleren.panel.client.account.conversation;

import com.evleren.panel.client.account.XStyledAccountObject;
import com.evleren.panel.client.account.XUserAccount;

import java.util.Set;

public interface XAccountConversation extends XStyledAccountObject, Comparable<XAccountConversation> {

    /**
     * Listeners match change events on these strings, so renaming one changes which events they
     * recognise.
     */
    public static final String DISPLAY_NAME_PROPERTY_NAME = "displayName";
    public static final String WEIGHT_PROPERTY_NAME = "weight";
    public static final String START_TIME_PROPERTY_NAME = "startTime";
    public static final String DRAG_OBJECT_PROPERTY_NAME = "dragObject";
    public static final String ACCOUNT_CONVERSATION_ACTION_COLLECTION_NAME = "accountConversationAction";

    public XUserAccount getUserAccount();

    public String getDisplayName();

    public long getConversationStartTime();

    public Object getDragObject();

    public int getWeight();

    public Set<XAccountConversationAction> getAccountConversationActions();
}
