/*
 * Keeps a collection of call segments and tells collection-change listeners when one is added or
 * removed; ConferenceRoom and Device extend it to gain this. Segments go in through addCallSegment
 * and out through removeCallSegment, and only these two paths fire this class's events.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.core.model.LivePermissionTarget;

import org.codehaus.jackson.annotate.JsonIgnore;

public class CallSegmentContainer extends ModelObject implements
        LivePermissionTarget {

    @JsonIgnore
    private final BaseIndexedCollection<CallSegment> callSegments = new BaseIndexedCollection<CallSegment>(
            CallSegment.class);

    private static final long serialVersionUID = 1L;

    public CallSegmentContainer() {
    }

    /**
     * Fires ADD after every call, with the argument, and does no duplicate check at this level.
     */
    public void addCallSegment(CallSegment callSegment) {
        callSegments.add(callSegment);
        getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD, "callSegment", callSegment);
    }

    /**
     * Nothing fires unless the collection's "id" index reports this segment's id; the event
     * carries the value remove returns, not the argument.
     */
    public void removeCallSegment(CallSegment callSegment) {
        if (callSegments.containsIndex("id", callSegment.getId())) {
            getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "callSegment",
                    callSegments.remove(callSegment));
        }
    }

    /**
     * Hands out the field itself, so changes made through it bypass the collection events this
     * class fires.
     */
    public IndexedCollection<CallSegment> getCallSegments() {
        return callSegments;
    }

    @Override
    public String getPermissionId() {
        return getId();
    }
}
