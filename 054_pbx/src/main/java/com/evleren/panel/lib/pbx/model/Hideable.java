/*
 * Model object carrying one visibility flag that starts true and reports changes as the "visible"
 * property.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class Hideable extends ModelObject {

    private boolean visible = true;

    private static final long serialVersionUID = 1L;

    public Hideable() {
    };

    public Hideable(boolean visible) {
        // Sets the field directly, so no change event is fired here.
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        getPropertyChangeSupport().firePropertyChange("visible", this.visible, this.visible = visible);
    }

}
