/*
 * Describes a remote agent by identifier and type, both indexed and both reported to listeners
 * when changed. buildMtlKey turns the pair into one key string.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class RemoteAgent extends ModelObject {

    private static final long serialVersionUID = -1798826767935238861L;

    /**
     * Fixed start of every key that buildMtlKey returns.
     */
    private static final String MODEL_PREFIX = "cxp.agent-";

    @IndexedCollection.Indexed
    private String identifier;

    @IndexedCollection.Indexed
    private String type;

    public RemoteAgent() {}

    /**
     * Sets the fields directly, so no change events fire during construction.
     */
    public RemoteAgent(final String identifier, final String type) {
        this.identifier = identifier;
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    @SuppressWarnings("synthetic-access")
    public void setIdentifier(final String identifier) {
        // The old identifier is read before the assignment, so listeners receive the old and new
        // values.
        this.getPropertyChangeSupport().firePropertyChange("identifier",
                this.identifier, this.identifier = identifier);
    }

    public String getType() {
        return type;
    }

    @SuppressWarnings("synthetic-access")
    public void setType(final String type) {
        this.getPropertyChangeSupport().firePropertyChange("type", this.type,
                this.type = type);
    }

    /**
     * Uses the getters, so the current values are used. For type "disk" and identifier "a1" the
     * result is "cxp.agent-disk@a1"; null fields appear as the text "null".
     */
    public String buildMtlKey() {
        return MODEL_PREFIX + this.getType() + "@" + this.getIdentifier();
    }

    @Override
    public String toString() {
        return "RemoteAgent [identifier=" + identifier + ", type=" + type + "]";
    }

}
