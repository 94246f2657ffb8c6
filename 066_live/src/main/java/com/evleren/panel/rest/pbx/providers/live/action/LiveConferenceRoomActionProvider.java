/*
 * Adds mute, unmute and kick actions for a call segment that belongs to a conference room. execute
 * first confirms that the parent segment's extended segment is a conference-room segment and
 * resolves its room. It then builds the matching request and hands it to
 * handleConferenceRoomRequest, which sends it to the core server's action destination.
 */
package com.evleren.panel.rest.pbx.providers.live.action;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.ConferenceRoomCallSegment;
import com.evleren.panel.lib.pbx.request.confroom.ConferenceRoomKickRequest;
import com.evleren.panel.lib.pbx.request.confroom.ConferenceRoomMuteRequest;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * This provider allows actions to be performed on a conference room call segment
 */
public class LiveConferenceRoomActionProvider extends LiveCallSegmentActionProvider {

	/**
	 * This override does not delegate to the superclass, so the inherited transfer action is not
	 * reachable here and answers 404.
	 */
	@Override
	@POST
	@Consumes("application/json")
	public void execute(Map<String, Object> providerProperties) {
		CallSegment parent = (CallSegment) getParentInstance();
		if (!((Object) parent.getExtendedCallSegment() instanceof ConferenceRoomCallSegment)) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		
		ConferenceRoom conferenceRoom = parent.getExtendedCallSegment().getContainer();
		// A conference segment without a containing room is reported as 500, unlike the 404
		// returned for segments that are not conference segments at all.
		if (conferenceRoom == null) {
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		}
		
		String action = getPathName();
		if ("mute".equals(action)) {
			handleConferenceRoomRequest(new ConferenceRoomMuteRequest(null, conferenceRoom, parent, true));
		} else if ("unmute".equals(action)) {
			handleConferenceRoomRequest(new ConferenceRoomMuteRequest(null, conferenceRoom, parent, false));
		} else if ("kick".equals(action)) {
			handleConferenceRoomRequest(new ConferenceRoomKickRequest(null, conferenceRoom, parent));
		} else {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}
	
	private void handleConferenceRoomRequest(Request request) {
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
	}
}
