/*
 * Gives sort types shared listener bookkeeping: update listeners live in a copy-on-write set, and
 * subclasses call fireUpdate to pass this sort type to each of them.
 */
package com.evleren.panel.client.user.sort;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractUserSortType implements UserSortType {
    private Set<UserSortTypeUpdateListener> listeners = new CopyOnWriteArraySet<UserSortTypeUpdateListener>();

    @Override
    public void addUserSortTypeUpdateListener(final UserSortTypeUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeUserSortTypeUpdateListener(final UserSortTypeUpdateListener listener) {
        listeners.remove(listener);
    }

    public Set<UserSortTypeUpdateListener> UserSortTypeUpdateListeners() {
        return listeners;
    }

    protected void fireUpdate() {
        // The copy-on-write set is iterated over a snapshot, so a callback may add or remove
        // listeners without breaking the loop.
        for (UserSortTypeUpdateListener listener : listeners) {
            listener.updateSort(this);
        }
    }
}
