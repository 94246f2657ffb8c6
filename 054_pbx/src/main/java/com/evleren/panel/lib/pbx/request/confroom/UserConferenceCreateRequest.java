/*
 * Request to create a conference from a name, a set of call segments, a set of users and a
 * free-form property map. Segments and users are reduced to sets of their ids, and the room id
 * stays null because no room exists yet.
 */
package com.evleren.panel.lib.pbx.request.confroom;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserConferenceCreateRequest extends ConferenceRoomRequest {
	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * Both id sets are created at declaration, so the no-argument constructor and the setters
	 * always have a set to clear and fill.
	 */
	private Set<String> callSegmentIds = new HashSet<String>();
	private Set<String> userIds = new HashSet<String>();
	private Map<String, Object> properties;

	public UserConferenceCreateRequest() {
		super();
	}

	public UserConferenceCreateRequest(User user, String name, Set<CallSegment> callSegments, Set<User> users,
			Map<String, Object> properties) {
		// Null room: the parent leaves conferenceRoomId unset.
		super(user, null);
		this.name = name;
		// The map is stored as given, without a copy.
		this.properties = properties;
		// Duplicate ids collapse in the HashSet. A null set or a null element throws
		// NullPointerException.
		for (CallSegment cs : callSegments) {
			this.callSegmentIds.add(cs.getId());
		}
		for (User u : users) {
			this.userIds.add(u.getId());
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live set, so changes made through it change the request.
	 */
	public Set<String> getCallSegmentIds() {
		return callSegmentIds;
	}

	/**
	 * Replaces rather than merges: the old ids are cleared before the new ones are added.
	 */
	public void setCallSegments(Set<CallSegment> callSegments) {
		this.callSegmentIds.clear();
		for (CallSegment cs : callSegments) {
			this.callSegmentIds.add(cs.getId());
		}
	}

	public Set<String> getUserIds() {
		return userIds;
	}

	public void setUsers(Set<User> users) {
		this.userIds.clear();
		for (User u : users) {
			this.userIds.add(u.getId());
		}
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
