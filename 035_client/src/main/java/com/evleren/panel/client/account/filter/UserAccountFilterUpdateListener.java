/*
 * Callback a filter uses to request re-filtering through updateFilter or storage of its settings
 * through save.
 */
package com.evleren.panel.client.account.filter;

public interface UserAccountFilterUpdateListener {

    public void updateFilter();

    public void save();
}
