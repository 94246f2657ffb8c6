package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Event produced when a call segment has been muted (muted = true) on an conference room.
 */
public class ConferenceRoomCallMuteEvent extends ConferenceRoomEvent {

    private static final long serialVersionUID = 6840982630322766843L;

    /**
     * The parameter named queue is the conference room. The type is fixed as "confRoomCallMute".
     */
    public ConferenceRoomCallMuteEvent(String coreServerId, CallSegment callSegment, ConferenceRoom queue) {
        super("confRoomCallMute", coreServerId, callSegment, queue);
    }
}
