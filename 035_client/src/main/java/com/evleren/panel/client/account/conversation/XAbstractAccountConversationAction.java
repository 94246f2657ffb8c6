/*
 * Base for actions that belong to one conversation: it extends the generic user action and keeps
 * the conversation given at construction. getAccountConversation returns that conversation
 * unchanged.
 */
package com.evleren.panel.client.account.conversation;

import com.evleren.panel.client.user.action.XAbstractUserAction;

public abstract class XAbstractAccountConversationAction extends XAbstractUserAction implements XAccountConversationAction {

    private XAccountConversation accountConversation;

    public XAbstractAccountConversationAction(XAccountConversation accountConversation) {
        this.accountConversation = accountConversation;
    }

    public XAccountConversation getAccountConversation() {
        return accountConversation;
    }
}
