/*
 * A named, versioned model object whose name is indexed; Repository keeps these in its resources
 * collection. There is no explicit constructor, so both fields start as null, and the setters fire
 * property-change events.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class Resource extends ModelObject {

    @IndexedCollection.Indexed(true)
    private String name;
    private String version;

    private static final long serialVersionUID = 1L;

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        // The name field is indexed, so collections that index on it depend on this setter firing.
        this.getPropertyChangeSupport().firePropertyChange("name", this.name,
                this.name = name);
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(final String version) {
        this.getPropertyChangeSupport().firePropertyChange("version",
                this.version, this.version = version);
    }

}
