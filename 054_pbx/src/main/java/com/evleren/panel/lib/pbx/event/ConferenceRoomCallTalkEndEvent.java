package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Event produced when a call segment has stopped talking on an conference room.
 */
public class ConferenceRoomCallTalkEndEvent extends ConferenceRoomEvent {

    private static final long serialVersionUID = -6798612821720096251L;

    /**
     * The parameter named queue is the conference room. The type is fixed as
     * "confRoomCallTalkEnd".
     */
    public ConferenceRoomCallTalkEndEvent(String coreServerId, CallSegment callSegment, ConferenceRoom queue) {
        super("confRoomCallTalkEnd", coreServerId, callSegment, queue);
    }
}
