/*
 * Describes a device that holds call segments and reports changes to its active, do-not-disturb
 * and extension state to property listeners. Its name is fixed at construction.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Device extends CallSegmentContainer {

    private static final long serialVersionUID = 1L;

    /**
     * No setter exists, so a device built with the no-arg constructor keeps a null name.
     */
    @IndexedCollection.Indexed(true)
    private String name;

    private boolean active = false;

    private boolean doNotDisturb = false;

    /**
     * Points back to the owning extension and is kept out of JSON; setExtension does not put the
     * device into that extension's list, which Extension.addDevice does separately.
     */
    @JsonIgnore
    private Extension extension;

    public Device() {
    }

    public Device(String name, boolean active, boolean doNotDisturb) {
        this.name = name;
        this.active = active;
        this.doNotDisturb = doNotDisturb;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        getPropertyChangeSupport().firePropertyChange("active",
                this.active,
                this.active = active);
    }

    public boolean isDoNotDisturb() {
        return doNotDisturb;
    }

    public void setDoNotDisturb(boolean doNotDisturb) {
        getPropertyChangeSupport().firePropertyChange("doNotDisturb",
                this.doNotDisturb,
                this.doNotDisturb = doNotDisturb);
    }

    public String getName() {
        return name;
    }

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        getPropertyChangeSupport().firePropertyChange("extension",
                this.extension,
                this.extension = extension);
    }

    @Override
    public String toString() {
        return "Device [name=" + name + ", active=" + active
                + ", doNotDisturb=" + doNotDisturb + "]";
    }

}
