/*
 * A call segment created for a Device whose caller id comes from its parent segment, so a null
 * getParent() makes getCallerId throw NullPointerException.
 */
package com.evleren.panel.lib.pbx.model;

public class RecordingCallSegment extends ExtendedCallSegment {

    public RecordingCallSegment() { }

    public RecordingCallSegment(Device device) {
        super(device);
    }

    @Override
    public CallerId getCallerId() {
        return getParent().getCallerId();
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;

}
