/*
 * Calls the server pushes to the client-side widget to keep two item lists and a time value in
 * sync.
 */
package com.evleren.panel.vaadin.shared.ui;

import com.vaadin.shared.communication.ClientRpc;

import java.util.List;

public interface UserComponentClientRpc extends ClientRpc {
    /**
     * Set replaces the whole list; add, remove and update act on one item.
     */
    void setAccountPopupItems(List<UserAccountPopupItem> items);
    void addAccountPopupItem(UserAccountPopupItem item);
    void removeAccountPopupItem(UserAccountPopupItem item);
    void updateAccountPopupItem(UserAccountPopupItem item);
    public void setUserButtonItems(List<UserButtonItem> items);
    public void addUserButtonItem(UserButtonItem item);
    public void removeUserButtonItem(UserButtonItem item);
    public void updateUserButtonItem(UserButtonItem item);
    public void setConvCurrentTime(long time);
}
