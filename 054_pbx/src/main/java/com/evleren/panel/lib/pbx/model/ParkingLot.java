/*
 * Call segment container for a parking lot that carries a configuration id, a display name and an
 * identifier, and acts as a permission target through its configuration id.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.LivePermissionTarget;

public class ParkingLot extends CallSegmentContainer implements LivePermissionTarget {

    @IndexedCollection.Indexed(true)
    private String configurationId;
    @IndexedCollection.Indexed
    private String displayName;
    @IndexedCollection.Indexed(true)
    private String identifier;

    private static final long serialVersionUID = 1L;

    public ParkingLot() {
        super();
    }

    public ParkingLot(String displayName, String identifier) {
        // Calls the no-arg superclass constructor implicitly and leaves configurationId null, so
        // getPermissionId returns null until that field is set.
        this.displayName = displayName;
        this.identifier = identifier;
    }

    public String getConfigurationId() {
        return this.configurationId;
    }

    public void setConfigurationId(String configurationId) {
        // Assigned directly, so unlike the other setters this one fires no property change event.
        this.configurationId = configurationId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.getPropertyChangeSupport().firePropertyChange("displayName", this.displayName,
            this.displayName = displayName);
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.getPropertyChangeSupport().firePropertyChange("identifier", this.identifier,
            this.identifier = identifier);
    }

    @Override
    public String getPermissionId() {
        return this.getConfigurationId();
    }

    @Override
    public String toString() {
        // configurationId is not part of this text.
        return "ParkingLot [displayName=" + this.displayName + ", identifier=" + this.identifier + "]";
    }

}
