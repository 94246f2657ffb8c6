package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Event produced when a call segment has left an conference room.
 */
public class ConferenceRoomCallLeaveEvent extends ConferenceRoomEvent {

    private static final long serialVersionUID = 5731623607565644774L;

    /**
     * The parameter named queue is the conference room left. The type is fixed as
     * "confRoomCallLeave".
     */
    public ConferenceRoomCallLeaveEvent(String coreServerId, CallSegment callSegment, ConferenceRoom queue) {
        super("confRoomCallLeave", coreServerId, callSegment, queue);
    }
}
