package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Event produced when a call segment has began talking on an conference room.
 */
public class ConferenceRoomCallTalkBeginEvent extends ConferenceRoomEvent {

    private static final long serialVersionUID = -486705250041727941L;

    /**
     * The parameter named queue is the conference room. The type is fixed as
     * "confRoomCallTalkBegin".
     */
    public ConferenceRoomCallTalkBeginEvent(String coreServerId, CallSegment callSegment, ConferenceRoom queue) {
        super("confRoomCallTalkBegin", coreServerId, callSegment, queue);
    }
}
