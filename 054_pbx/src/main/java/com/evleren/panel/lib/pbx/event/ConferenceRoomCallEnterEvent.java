package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Event produced when a call segment has entered an conference room.
 */
public class ConferenceRoomCallEnterEvent extends ConferenceRoomEvent {

    private static final long serialVersionUID = 1231270820419371788L;

    /**
     * The parameter named queue is the conference room entered. The type is fixed as
     * "confRoomCallEnter".
     */
    public ConferenceRoomCallEnterEvent(String coreServerId, CallSegment callSegment, ConferenceRoom queue) {
        super("confRoomCallEnter", coreServerId, callSegment, queue);
    }
}
