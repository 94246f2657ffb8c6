/*
 * Adds the same visible flag to a CallSegmentContainer: it defaults to true, and setting it fires
 * a "visible" change event.
 */
package com.evleren.panel.lib.pbx.model;

public class HideableCallSegmentContainer extends CallSegmentContainer {

    private boolean visible = true;

    private static final long serialVersionUID = 1L;

    public HideableCallSegmentContainer() {
    };

    public HideableCallSegmentContainer(boolean visible) {
        // Constructor assignment bypasses firePropertyChange, unlike setVisible.
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        getPropertyChangeSupport().firePropertyChange("visible", this.visible, this.visible = visible);
    }

}
