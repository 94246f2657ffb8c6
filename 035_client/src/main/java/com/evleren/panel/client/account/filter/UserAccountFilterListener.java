/*
 * Callback told when a filter is made available to a listener or withdrawn from it.
 */
package com.evleren.panel.client.account.filter;

public interface UserAccountFilterListener {

    public void userAccountFilterRegistered(UserAccountFilter userAccountFilter);

    public void userAccountFilterUnregistered(UserAccountFilter userAccountFilter);
}
