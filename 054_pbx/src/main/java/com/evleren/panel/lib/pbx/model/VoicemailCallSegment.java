package com.evleren.panel.lib.pbx.model;

/**
 * Represents a call segment when in voicemail.
 */
public class VoicemailCallSegment extends ExtendedCallSegment {

    /**
     * Fixed serialization version. Changing it stops streams written with the current value from
     * deserializing.
     */
    private static final long serialVersionUID = 6284206196108262347L;

    public VoicemailCallSegment() {
    }

    /**
     * Create a voicemail call segment for the given device.
     * 
     * @param device
     *            The device of this call segment.
     */
    public VoicemailCallSegment(Device device) {
        super(device);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evleren.panel.lib.pbx.model.ExtendedCallSegment#
     * getCallerId()
     */
    @Override
    public CallerId getCallerId() {
        // Returns the parent's caller ID instead of this segment's own. A null parent makes this
        // throw NullPointerException.
        return getParent().getCallerId();
    }

}
