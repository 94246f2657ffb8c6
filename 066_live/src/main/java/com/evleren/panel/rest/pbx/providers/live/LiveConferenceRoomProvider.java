/*
 * Serves the PBX model's conference rooms. With no identifier it returns the whole collection,
 * unfiltered; otherwise it returns one room looked up by "identifier" or "id".
 */
package com.evleren.panel.rest.pbx.providers.live;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LiveConferenceRoomProvider extends PBXModelProvider {

	@Override
	protected Object generateResource(String resourceIdentifier,
			boolean searchByIdentifier) {
		IndexedCollection<ConferenceRoom> rooms = getPBXModel()
				.getConferenceRooms();
		if (rooms == null)
			return null;
		if (resourceIdentifier == null)
			return rooms;
		String property = searchByIdentifier ? "identifier" : "id";
		ConferenceRoom room = rooms.get(property, resourceIdentifier);
		if (room != null) {
			addSubResourceProperty("com.evleren.panel.pbx.conference", room);
			return room;
		} else {
			// Unlike the other providers in this package, a missing room is a 404 error rather
			// than a null result.
			throw new WebApplicationException(
					"The conference room requested could not be found",
					Response.Status.NOT_FOUND);
		}
	}

}
