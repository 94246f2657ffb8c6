/*
 * Source of filters that hands them to the listeners registered with it.
 */
package com.evleren.panel.client.account.filter;

public interface UserAccountFilterProvider {

    /**
     * Key under which the owning root UI is placed in the component properties of each provider
     * built by the manager.
     */
    public static final String PROPERTY_APP = "app";

    public void registerUserAccountFilterListener(UserAccountFilterListener listener);

    public void unregisterUserAccountFilterListener(UserAccountFilterListener listener);
}
