/*
 * Base for segment data tied to a call segment and to the container it sits in; both links are
 * kept out of JSON and their changes go to property listeners. Subclasses must supply a caller id.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class ExtendedCallSegment extends ModelObject {

    @JsonIgnore
    private CallSegment parent;

    @JsonIgnore
    private CallSegmentContainer container;

    private static final long serialVersionUID = 1L;

    public ExtendedCallSegment() {
    }

    public ExtendedCallSegment(CallSegmentContainer container) {
        this.container = container;
    }

    public CallSegment getParent() {
        return parent;
    }

    public void setParent(CallSegment parent) {
        getPropertyChangeSupport().firePropertyChange("parent",
                this.parent,
                this.parent = parent);
    }

    /**
     * Typed by the caller's target, e.g. ConferenceRoom for a ConferenceRoomCallSegment.
     */
    @SuppressWarnings("unchecked")
    public <T extends CallSegmentContainer> T getContainer() {
        // The cast is unchecked, so a wrong type only fails where the caller assigns the result.
        return (T) container;
    }

    public void setContainer(CallSegmentContainer container) {
        getPropertyChangeSupport().firePropertyChange("container",
                this.container,
                this.container = container);
    }

    /**
     * Subclasses build this from their own state, as ConferenceRoomCallSegment does from its room.
     */
    public abstract CallerId getCallerId();

}
