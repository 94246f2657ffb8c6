/*
 * Abstract base for an action shown with a conversation. Subclasses supply the Vaadin component
 * and a sort order, and the user component and button item are injected through setters.
 */
package com.evleren.panel.client.account.conversation;

import com.vaadin.ui.Component;
import com.evleren.panel.vaadin.shared.ui.UserButtonItem;
import com.evleren.panel.vaadin.ui.UserComponent;

public abstract class AccountConversationAction implements Comparable<AccountConversationAction> {

    protected UserComponent userComponent;
    protected UserButtonItem userButtonItem;

    public void setUserComponent(UserComponent userComponent) {
        this.userComponent = userComponent;
    }

    public void setUserButtonItem(UserButtonItem userButtonItem) {
        this.userButtonItem = userButtonItem;
    }

    public abstract Component getComponent();

    public abstract int getSortOrder();

    @Override
    public int compareTo(AccountConversationAction o) {
        // Ascending by sort order: orders 1 and 4 give -3, so the action with order 1 comes first.
        return getSortOrder() - o.getSortOrder();
    }
}
