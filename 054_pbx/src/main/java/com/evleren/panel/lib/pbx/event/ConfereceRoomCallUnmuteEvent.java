package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

/**
 * Event produced when a call segment has been unmuted (muted = false) on a conference room.
 */
public class ConfereceRoomCallUnmuteEvent extends ConferenceRoomEvent {

    private static final long serialVersionUID = 4508712538476807243L;

    /**
     * The parameter named queue is the conference room. ConferenceRoomEvent stores its id and
     * display name.
     */
    public ConfereceRoomCallUnmuteEvent(String coreServerId, CallSegment callSegment, ConferenceRoom queue) {
        super("confRoomCallUnmute", coreServerId, callSegment, queue);
    }
}
