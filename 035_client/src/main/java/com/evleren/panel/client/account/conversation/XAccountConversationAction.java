/*
 * A user action that also reports the conversation it belongs to.
 */
package com.evleren.panel.client.account.conversation;

import com.evleren.panel.client.user.action.XUserAction;

public interface XAccountConversationAction extends XUserAction {

    public XAccountConversation getAccountConversation();
}
