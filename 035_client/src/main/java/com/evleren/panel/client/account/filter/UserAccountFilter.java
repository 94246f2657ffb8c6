/*
 * Contract for a pluggable account filter. It tests account views, account models and plain users,
 * supplies its own Vaadin UI component, and reports changes to update listeners. Filters sort by
 * sort order and read or write their settings as string maps.
 */
package com.evleren.panel.client.account.filter;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.lib.core.model.User;

import java.util.Map;

public interface UserAccountFilter extends Comparable<UserAccountFilter> {

    public boolean passFilter(UserAccount account);

    public boolean passFilter(XUserAccount userAccount);

    public boolean passFilter(User user);

    public Component getFilterUIComponent(ClientRootUI rootUI);

    public void addUserAccountFilterUpdateListener(UserAccountFilterUpdateListener userAccountFilterUpdateListener);

    public void removeUserAccountFilterUpdateListener(UserAccountFilterUpdateListener userAccountFilterUpdateListener);

    public int getSortOrder();

    public void loadConfiguration(Map<String, String> configuration);

    /**
     * Writes the filter's settings into the supplied map instead of returning a new one.
     */
    public void getConfiguration(Map<String, String> configuration);

    public void dispose();
}
