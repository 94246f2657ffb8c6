/*
 * Describes a conference room that can be dialed and permission-checked, and inherits its list of
 * call segments from CallSegmentContainer. Most setters fire property changes; configurationId's
 * does not, and it doubles as the permission id.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.LivePermissionTarget;

public class ConferenceRoom extends CallSegmentContainer implements
        LivePermissionTarget, CallDestination {

    private String configurationId;

    @IndexedCollection.Indexed
    private String displayName;

    @IndexedCollection.Indexed(true)
    private String identifier;

    private String dialString;

    private boolean userGenerated;

    private static final long serialVersionUID = 1L;

    public ConferenceRoom() {
    }

    public String getConfigurationId() {
        return configurationId;
    }

    /**
     * Unlike the other setters this assigns without firing a property change, so listeners do not
     * learn of the new value.
     */
    public void setConfigurationId(String configurationId) {
        this.configurationId = configurationId;
    }

    /**
     * Fields are set directly, so no events fire, and configurationId stays null until
     * setConfigurationId is called, leaving getPermissionId null meanwhile.
     */
    public ConferenceRoom(String displayName,
            String identifier,
            String dialString,
            boolean userGenerated) {
        this.displayName = displayName;
        this.identifier = identifier;
        this.dialString = dialString;
        this.userGenerated = userGenerated;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        getPropertyChangeSupport().firePropertyChange("displayName",
                this.displayName,
                this.displayName = displayName);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        getPropertyChangeSupport().firePropertyChange("identifier",
                this.identifier,
                this.identifier = identifier);
    }

    public void setDialString(String dialString) {
        getPropertyChangeSupport().firePropertyChange(
                "dialString",
                this.dialString,
                this.dialString = dialString);
    }

    /**
     * Returns only what was stored; nothing is derived from identifier or displayName.
     */
    @Override
    public String getDialString() {
        return dialString;
    }

    public boolean isUserGenerated() {
        return userGenerated;
    }

    public void setUserGenerated(boolean userGenerated) {
        getPropertyChangeSupport().firePropertyChange("userGenerated",
                this.userGenerated,
                this.userGenerated = userGenerated);
    }

    /**
     * Uses configurationId rather than the getId that CallSegmentContainer returns.
     */
    @Override
    public String getPermissionId() {
        return getConfigurationId();
    }

    /**
     * configurationId and dialString are left out of the text.
     */
    @Override
    public String toString() {
        return "ConferenceRoom [displayName=" + displayName + ", identifier="
                + identifier + ", userGenerated=" + userGenerated + "]";
    }

}
