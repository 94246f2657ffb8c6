/*
 * Callback notified when an action is added to or removed from a conversation.
 */
package com.evleren.panel.client.account.conversation;

public interface AccountConversationActionListener {

    public void conversationActionAdded(AccountConversationAction action);

    public void conversationActionRemoved(AccountConversationAction action);
}
