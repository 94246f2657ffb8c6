package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Event produced when a call segment changes in a conference room.
 */
public abstract class ConferenceRoomEvent extends CallSegmentEvent {

    private static final long serialVersionUID = 3492655903917325492L;

    /**
     * conferenceRoom must be non-null, since both its id and display name are read. callSegment
     * must satisfy the CallSegmentEvent rules.
     */
    public ConferenceRoomEvent(String type, String coreServerId, CallSegment callSegment, ConferenceRoom conferenceRoom) {
        super(type, coreServerId, callSegment);
        // Room fields are added after the call-segment properties, so a room key never overwrites
        // one set by the parent.
        this.properties.put("conferenceRoomId", conferenceRoom.getId());
        this.properties.put("conferenceRoomName", conferenceRoom.getDisplayName());
    }

    public String getConferenceRoomId() {
        return (String) this.properties.get("conferenceRoomId");
    }

    public void setConferenceRoomId(String conferenceRoomId) {
        this.properties.put("conferenceRoomId", conferenceRoomId);
    }

    /**
     * @return the display name of the conference room
     */
    public String getQueue() {
        return (String) this.properties.get("conferenceRoomName");
    }

    /**
     * @param conferenceRoomName the display name of the conference room
     */
    public void setQueue(String conferenceRoomName) {
        this.properties.put("conferenceRoomName", conferenceRoomName);
    }
}
