/*
 * Holds one permission entry: a key, an allowed flag, whether it inherits, and a set of exception
 * strings. Setters and the exception add and remove methods report each change through the
 * change-support objects of ModelObject, so listeners see edits as they happen. The inherit flag
 * can only be set through the one-argument constructor; nothing else changes it.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.HashSet;
import java.util.Set;

public class PermissionConfig extends ModelObject {
    
    private static final long serialVersionUID = 2316108191355303601L;

    @IndexedCollection.Indexed(true) private String key;

    @IndexedCollection.Indexed(false) private boolean allowed;

    /**
     * Starts false; only the key-only constructor sets it to true, and no setter exists.
     */
    private boolean inherit = false;

    /**
     * Final, so the set object is never replaced; only its contents change.
     */
    private final Set<String> exceptions = new HashSet<String>();

    public PermissionConfig() {}

    /**
     * Creates an inheriting entry: allowed keeps its default of false and inherit becomes true.
     */
    public PermissionConfig(String key) {
        this.key = key;
        this.inherit = true;
    }

    public PermissionConfig(String key, boolean allowed) {
        this.key = key;
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }

    @SuppressWarnings("synthetic-access")
    public void setAllowed(final boolean allowed) {
        // Java evaluates arguments left to right, so the old value is read before the assignment
        // runs; the assignment expression then gives the new value. For example, false becomes
        // true and the event carries (false, true).
        this.getPropertyChangeSupport().firePropertyChange("allowed",
                this.allowed, this.allowed = allowed);
    }

    public String getKey() {
        return key;
    }

    @SuppressWarnings("synthetic-access")
    public void setKey(final String key) {
        this.getPropertyChangeSupport().firePropertyChange("key", this.key,
                this.key = key);
    }

    /**
     * Returns the live set; changes made through it fire no collection events.
     */
    public Set<String> getExceptions() {
        return this.exceptions;
    }

    @SuppressWarnings("synthetic-access")
    public void addException(final String exception) {
        // A duplicate leaves the set unchanged, but the ADD event is still fired.
        this.exceptions.add(exception);

        this.getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD, "exception", exception);
    }

    @SuppressWarnings("synthetic-access")
    public void removeException(final String exception) {
        // Set.remove returns false when the entry is absent, so REMOVE fires only when something
        // was actually removed.
        if (this.exceptions.remove(exception)) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE, "exception", exception);
        }
    }

    public boolean isInherited() {
        return this.inherit;
    }

    @Override
    public String toString() {
        return "PermissionConfig [key=" + this.key + ", allowed="
                + this.allowed + ", inherit=" + this.inherit + ", exceptions="
                + this.exceptions + "]";
    }
}
