/*
 * Records one call's presence in a conference room: whether it is muted or talking and when it
 * entered, with each change reported to property listeners. Its caller id is built on demand from
 * the room it sits in.
 */
package com.evleren.panel.lib.pbx.model;

public class ConferenceRoomCallSegment extends ExtendedCallSegment {

    private boolean muted;

    private boolean talking;

    /**
     * -1 marks an entry time not yet known; the no-arg constructor keeps it.
     */
    private long timeEntered = -1;

    private static final long serialVersionUID = 1L;

    public ConferenceRoomCallSegment() {
    }

    public ConferenceRoomCallSegment(ConferenceRoom conferenceRoom,
            long timeEntered,
            boolean muted,
            boolean talking) {
        // The room becomes the segment's container, which getCallerId later reads back.
        super(conferenceRoom);
        this.timeEntered = timeEntered;
        this.muted = muted;
        this.talking = talking;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        getPropertyChangeSupport().firePropertyChange("muted",
                this.muted,
                this.muted = muted);
    }

    public boolean isTalking() {
        return talking;
    }

    public void setTalking(boolean talking) {
        getPropertyChangeSupport().firePropertyChange("talking",
                this.talking,
                this.talking = talking);
    }

    public long getTimeEntered() {
        return timeEntered;
    }

    public void setTimeEntered(long timeEntered) {
        getPropertyChangeSupport().firePropertyChange("timeEntered",
                this.timeEntered,
                this.timeEntered = timeEntered);
    }

    /**
     * A new CallerId is built on every call: a room named "Sales" with identifier "42" gives name
     * "Conf. Sales" and number "42". A container that is not a ConferenceRoom throws
     * ClassCastException, and a null one throws NullPointerException.
     */
    @Override
    public CallerId getCallerId() {
        return new CallerId("Conf. "
                + ((ConferenceRoom) getContainer()).getDisplayName(),
                ((ConferenceRoom) getContainer()).getIdentifier());
    }

    @Override
    public String toString() {
        return "ConferenceRoomCallSegment [muted=" + muted + ", talking="
                + talking + ", timeEntered=" + timeEntered + ", getId()="
                + getId() + "]";
    }

}
