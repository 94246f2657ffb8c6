/*
 * Callback for a UI that tracks conversations: it exposes its root UI and is told when a
 * conversation is added, updated or removed.
 */
package com.evleren.panel.client.account.conversation;

import com.evleren.panel.client.ClientRootUI;

public interface AccountConversationListener {

    public ClientRootUI getRootUI();

    public void accountConversationAdded(AccountConversation accountConversation);

    public void accountConversationUpdated(AccountConversation accountConversation);

    public void accountConversationRemoved(AccountConversation accountConversation);
}
