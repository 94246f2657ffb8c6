/*
 * Base filter that keeps a set of update listeners and orders filters by sort order. Configuration
 * loading, saving and disposal are left as no-ops for subclasses to override. Subclasses call
 * fireUpdate when their criteria change and fireSaveConfiguration when their settings should be
 * stored; each registered listener is called in turn.
 */
package com.evleren.panel.client.account.filter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractUserAccountFilter implements UserAccountFilter {

    /**
     * Copy-on-write, so listeners can be added or removed while a fire loop is running without
     * disturbing it.
     */
    private Set<UserAccountFilterUpdateListener> listeners = new CopyOnWriteArraySet<UserAccountFilterUpdateListener>();

    @Override
    public void addUserAccountFilterUpdateListener(UserAccountFilterUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeUserAccountFilterUpdateListener(UserAccountFilterUpdateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int compareTo(UserAccountFilter obj) {
        // Ascending by sort order: a filter with order 3 against one with 7 gives a negative
        // result, so the first comes first.
        return new Integer(getSortOrder()).compareTo(obj.getSortOrder());
    }

    @Override
    public void loadConfiguration(Map<String, String> configuration) {
    }

    @Override
    public void getConfiguration(Map<String, String> configuration) {
    }

    @Override
    public void dispose() {
    }

    public Set<UserAccountFilterUpdateListener> getUserAccountFilterUpdateListeners() {
        return listeners;
    }

    protected void fireUpdate() {
        for (UserAccountFilterUpdateListener updateListener : listeners) {
            updateListener.updateFilter();
        }
    }

    protected void fireSaveConfiguration() {
        for (UserAccountFilterUpdateListener updateListener : listeners) {
            updateListener.save();
        }
    }
}
