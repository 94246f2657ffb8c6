/*
 * Keeps a live model of conference rooms and their participants, fed by Asterisk manager events
 * for both MeetMe and ConfBridge rooms. routeEvent dispatches each event by its type to one
 * overload of handleEvent. List and join events build a user and pass it to
 * addAsteriskConferenceRoomUser, leave events go to removeAsteriskConferenceRoomUser, and mute or
 * talking events look up the existing user and set one flag. A room is created when its first user
 * arrives and dropped when its last user leaves, and each such change fires an ADD or REMOVE
 * collection change. Channels are resolved by name through the AsteriskManager's channel manager,
 * so a channel must already be known there before a join or list event for it arrives.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskConferenceRoom;
import com.evleren.panel.lib.asterisk.model.AsteriskConferenceRoomUser;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Set;

import org.asteriskjava.manager.event.ConfbridgeJoinEvent;
import org.asteriskjava.manager.event.ConfbridgeLeaveEvent;
import org.asteriskjava.manager.event.ConfbridgeListEvent;
import org.asteriskjava.manager.event.ConfbridgeMuteEvent;
import org.asteriskjava.manager.event.ConfbridgeTalkingEvent;
import org.asteriskjava.manager.event.ConfbridgeUnmuteEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.MeetMeJoinEvent;
import org.asteriskjava.manager.event.MeetMeLeaveEvent;
import org.asteriskjava.manager.event.MeetMeListEvent;
import org.asteriskjava.manager.event.MeetMeMuteEvent;
import org.asteriskjava.manager.event.MeetMeTalkingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskConferenceRoomManager extends ModelObject {

	private static final long serialVersionUID = 5974862988467355617L;

	private static Logger logger = LoggerFactory.getLogger(AsteriskConferenceRoomManager.class);

	/**
	 * Used only to resolve channel names to AsteriskChannel objects through its channel manager.
	 */
	private final AsteriskManager asteriskManager;

	/**
	 * Rooms are looked up by their "name" index and, for connection cleanup, by
	 * "asteriskServerHashId".
	 */
	private final BaseIndexedCollection<AsteriskConferenceRoom> asteriskConferenceRooms;

	public AsteriskConferenceRoomManager(AsteriskManager asteriskManager) {
		asteriskConferenceRooms = new BaseIndexedCollection<AsteriskConferenceRoom>(
				AsteriskConferenceRoom.class);
		this.asteriskManager = asteriskManager;
	}

	/**
	 * Listeners receive the removed room under the property name "asteriskConferenceRoom", the
	 * same name used for ADD.
	 */
	private void removeAsteriskConferenceRoom(AsteriskConferenceRoom asteriskConferenceRoom) {
		logger.debug("Removing asterisk conference room {}", asteriskConferenceRoom.getName());

		asteriskConferenceRooms.remove(asteriskConferenceRoom);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE,
				"asteriskConferenceRoom", asteriskConferenceRoom);
	}

	/**
	 * Throws IllegalStateException when the channel name is unknown, and this happens before any
	 * room is created, so an unknown channel never leaves an empty room behind. The new room takes
	 * its server hash from the user, and its ConfBridge flag is set only here, when the room is
	 * created.
	 */
	private void addAsteriskConferenceRoomUser(String room, boolean isConfBridge,
			String asteriskChannelName, AsteriskConferenceRoomUser asteriskConferenceRoomUser) {
		AsteriskChannel asteriskChannel = asteriskManager.getAsteriskChannelManager()
				.getAsteriskChannels().get("name", asteriskChannelName);

		if (asteriskChannel == null) {
			throw new IllegalStateException("Failed to locate asterisk channel "
					+ asteriskChannelName);
		}

		// The lookup is by room name alone, so rooms with the same name reported by two servers
		// resolve to one room.
		AsteriskConferenceRoom asteriskConferenceRoom = asteriskConferenceRooms.get("name", room);

		if (asteriskConferenceRoom == null) {
			logger.debug("Adding asterisk conference room {}", room);
			asteriskConferenceRoom = new AsteriskConferenceRoom(
					asteriskConferenceRoomUser.getAsteriskServerHashId(), room, isConfBridge);
			asteriskConferenceRooms.add(asteriskConferenceRoom);
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
					"asteriskConferenceRoom", asteriskConferenceRoom);
		}

		// Duplicate guard: for example, a list event for a channel that already joined is dropped,
		// and the existing user keeps its mute and talking state.
		if (asteriskConferenceRoom.getAsteriskConferenceRoomUsers().containsIndex(
				"asteriskChannel", asteriskChannel)) {
			return;
		}

		logger.debug("Adding asterisk conference room user {} to conference room {}",
				asteriskConferenceRoomUser, asteriskConferenceRoom);
		// The user and room are linked both ways, and the channel's container is set to the room;
		// removal resets the container to null.
		asteriskConferenceRoomUser.setAsteriskChannel(asteriskChannel);
		asteriskConferenceRoomUser.setAsteriskConferenceRoom(asteriskConferenceRoom);
		asteriskChannel.setContainer(asteriskConferenceRoom);
		asteriskConferenceRoom.addAsteriskConferenceRoomUser(asteriskConferenceRoomUser);
	}

	/**
	 * Unlike the add path, this method never throws. An unknown channel, room or member makes it
	 * return silently, so leave events for participants that were never tracked are ignored.
	 */
	private void removeAsteriskConferenceRoomUser(String room, String asteriskChannelName) {
		AsteriskChannel asteriskChannel = asteriskManager.getAsteriskChannelManager()
				.getAsteriskChannels().get("name", asteriskChannelName);

		if (asteriskChannel == null) {
			return;
		}

		AsteriskConferenceRoom asteriskConferenceRoom = asteriskConferenceRooms.get("name", room);

		if (asteriskConferenceRoom == null) {
			return;
		}

		AsteriskConferenceRoomUser asteriskConferenceRoomUser = asteriskConferenceRoom
				.getAsteriskConferenceRoomUsers().get("asteriskChannel", asteriskChannel);

		if (asteriskConferenceRoomUser == null) {
			return;
		}

		logger.debug("Removing asterisk conference room user {} from conference room {}",
				asteriskConferenceRoomUser, asteriskConferenceRoom);
		// The container is cleared before the user is removed, while the user's channel reference
		// is still in hand.
		asteriskConferenceRoomUser.getAsteriskChannel().setContainer(null);
		asteriskConferenceRoom.removeAsteriskConferenceRoomUser(asteriskConferenceRoomUser);

		// When a room's only user leaves, the size drops from 1 to 0 and the room is removed,
		// firing REMOVE.
		if (asteriskConferenceRoom.getAsteriskConferenceRoomUsers().size() == 0) {
			removeAsteriskConferenceRoom(asteriskConferenceRoom);
		}
	}

	/**
	 * Drops every room whose server hash matches, for example after that server's connection is
	 * lost, firing one REMOVE for each room. Users are not detached one by one here.
	 */
	public void cleanAsteriskConnectionState(String asteriskServerHash) {
		Set<AsteriskConferenceRoom> serverRooms = asteriskConferenceRooms.getAll(
				"asteriskServerHashId", asteriskServerHash);
		for (AsteriskConferenceRoom asteriskConferenceRoom : serverRooms) {
			removeAsteriskConferenceRoom(asteriskConferenceRoom);
		}
	}

	/**
	 * Called with the result of getAsteriskConferenceRoomUser, which throws rather than returning
	 * null, so the user here is never null.
	 */
	private void updateAsteriskConferenceRoomUserTalkingStatus(
			AsteriskConferenceRoomUser asteriskConferenceRoomUser, boolean status) {
		logger.debug(
				"Updating conference room user's {} talking status to {}",
				asteriskConferenceRoomUser, status);
		asteriskConferenceRoomUser.setTalking(status);
	}

	private void updateAsteriskConferenceRoomUserMuteStatus(
			AsteriskConferenceRoomUser asteriskConferenceRoomUser, boolean status) {
		logger.debug("Updating conference room user's {} mute status to {}",
				asteriskConferenceRoomUser, status);
		asteriskConferenceRoomUser.setMuted(status);
	}

	/**
	 * Callers receive the collection through the IndexedCollection interface rather than the
	 * concrete type.
	 */
	public IndexedCollection<AsteriskConferenceRoom> getAsteriskConferenceRooms() {
		return asteriskConferenceRooms;
	}

	/**
	 * Synchronized so that events arriving from several connections update the shared room
	 * collection one at a time. Events of any other type fall through all branches and are
	 * ignored. Any IllegalStateException from a handler propagates to the caller.
	 */
	public synchronized void routeEvent(String asteriskServerHash, ManagerEvent event) {
		if (event instanceof MeetMeListEvent) {
			handleEvent(asteriskServerHash, (MeetMeListEvent) event);
		} else if (event instanceof MeetMeJoinEvent) {
			handleEvent(asteriskServerHash, (MeetMeJoinEvent) event);
		} else if (event instanceof MeetMeLeaveEvent) {
			handleEvent(asteriskServerHash, (MeetMeLeaveEvent) event);
		} else if (event instanceof MeetMeMuteEvent) {
			handleEvent(asteriskServerHash, (MeetMeMuteEvent) event);
		} else if (event instanceof MeetMeTalkingEvent) {
			handleEvent(asteriskServerHash, (MeetMeTalkingEvent) event);
		} else if (event instanceof ConfbridgeListEvent) {
			handleEvent(asteriskServerHash, (ConfbridgeListEvent) event);
		} else if (event instanceof ConfbridgeJoinEvent) {
			handleEvent(asteriskServerHash, (ConfbridgeJoinEvent) event);
		} else if (event instanceof ConfbridgeLeaveEvent) {
			handleEvent(asteriskServerHash, (ConfbridgeLeaveEvent) event);
		} else if (event instanceof ConfbridgeTalkingEvent) {
			handleEvent(asteriskServerHash, (ConfbridgeTalkingEvent) event);
		} else if (event instanceof ConfbridgeMuteEvent) {
			handleEvent(asteriskServerHash, (ConfbridgeMuteEvent) event);
		} else if (event instanceof ConfbridgeUnmuteEvent) {
			handleEvent(asteriskServerHash, (ConfbridgeUnmuteEvent) event);
		}
	}

	private void handleEvent(String asteriskServerHash, MeetMeListEvent meetMeListEvent) {
		logger.debug("Handling MeetMeListEvent {}", meetMeListEvent);

		// Any non-null value other than exactly "No" counts as muted: "Yes" gives true, while "No"
		// and null give false.
		boolean muted = (meetMeListEvent.getMuted() != null && !meetMeListEvent.getMuted().equals(
				"No"));

		boolean talking = (meetMeListEvent.getTalking() != null && !meetMeListEvent.getTalking()
				.equals("No"));

		// The MeetMe user number, converted to a string, identifies the user, and the current time
		// is recorded at creation.
		AsteriskConferenceRoomUser asteriskConferenceRoomUser = new AsteriskConferenceRoomUser(
				asteriskServerHash, meetMeListEvent.getUserNumber().toString(), muted,
				System.currentTimeMillis(), talking);

		// false marks a MeetMe room; it only matters if this event creates the room.
		addAsteriskConferenceRoomUser(meetMeListEvent.getConference(), false,
				meetMeListEvent.getChannel(), asteriskConferenceRoomUser);
	}

	private void handleEvent(String asteriskServerHash, MeetMeJoinEvent meetMeJoinEvent) {
		logger.debug("Handling MeetMeJoinEvent {}", meetMeJoinEvent);

		// A joining MeetMe user always starts unmuted and not talking; later mute and talking
		// events update these flags.
		AsteriskConferenceRoomUser asteriskConferenceRoomUser = new AsteriskConferenceRoomUser(
				asteriskServerHash, meetMeJoinEvent.getUserNum().toString(), false,
				System.currentTimeMillis(), false);

		addAsteriskConferenceRoomUser(meetMeJoinEvent.getMeetMe(), false,
				meetMeJoinEvent.getChannel(), asteriskConferenceRoomUser);
	}

	private void handleEvent(String asteriskServerHash, ConfbridgeListEvent confbridgeListEvent) {
		logger.debug("Handling ConfbridgeListEvent {}", confbridgeListEvent);

		// A null muted flag counts as unmuted. Talking always starts false for ConfBridge users
		// and changes only through ConfbridgeTalkingEvent.
		// asterisk-java 1.0.0-final does not read ConfbridgeList's Muted attribute: it counts as null.
		boolean muted = false;

		// ConfBridge events carry no user number here, so the channel name fills that place.
		AsteriskConferenceRoomUser asteriskConferenceRoomUser = new AsteriskConferenceRoomUser(
				asteriskServerHash, confbridgeListEvent.getChannel(), muted,
				System.currentTimeMillis(), false);

		// true marks a ConfBridge room when this event creates it.
		addAsteriskConferenceRoomUser(confbridgeListEvent.getConference(), true,
				confbridgeListEvent.getChannel(), asteriskConferenceRoomUser);
	}

	private void handleEvent(String asteriskServerHash, ConfbridgeJoinEvent confbridgeJoinEvent) {
		logger.debug("Handling ConfbridgeJoinEvent {}", confbridgeJoinEvent);

		AsteriskConferenceRoomUser asteriskConferenceRoomUser = new AsteriskConferenceRoomUser(
				asteriskServerHash, confbridgeJoinEvent.getChannel(), false,
				System.currentTimeMillis(), false);

		addAsteriskConferenceRoomUser(confbridgeJoinEvent.getConference(), true,
				confbridgeJoinEvent.getChannel(), asteriskConferenceRoomUser);
	}

	private void handleEvent(String asteriskServerHash, MeetMeLeaveEvent meetMeLeaveEvent) {
		logger.debug("Handling MeetMeLeaveEvent {}", meetMeLeaveEvent);

		// MeetMe events name the room through getMeetMe, while ConfBridge events use
		// getConference.
		removeAsteriskConferenceRoomUser(meetMeLeaveEvent.getMeetMe(),
				meetMeLeaveEvent.getChannel());
	}

	private void handleEvent(String asteriskServerHash, ConfbridgeLeaveEvent confbridgeLeaveEvent) {
		logger.debug("Handling ConfbridgeLeaveEvent {}", confbridgeLeaveEvent);

		removeAsteriskConferenceRoomUser(confbridgeLeaveEvent.getConference(),
				confbridgeLeaveEvent.getChannel());
	}

	private void handleEvent(String asteriskServerHash, MeetMeMuteEvent meetMeMuteEvent) {
		logger.debug("Handling MeetMeMuteEvent {}", meetMeMuteEvent);

		// For MeetMe, the event's own status is applied, so one event type covers both mute and
		// unmute.
		updateAsteriskConferenceRoomUserMuteStatus(
				getAsteriskConferenceRoomUser(meetMeMuteEvent.getMeetMe(),
						meetMeMuteEvent.getChannel()), meetMeMuteEvent.getStatus());
	}

	private void handleEvent(String asteriskServerHash, MeetMeTalkingEvent meetMeTalkingEvent) {
		logger.debug("Handling MeetMeTalkingEvent {}", meetMeTalkingEvent);

		updateAsteriskConferenceRoomUserTalkingStatus(
				getAsteriskConferenceRoomUser(meetMeTalkingEvent.getMeetMe(),
						meetMeTalkingEvent.getChannel()), meetMeTalkingEvent.getStatus());
	}

	private void handleEvent(String asteriskServerHash, ConfbridgeMuteEvent confbridgeMuteEvent) {
		logger.debug("Handling ConfbridgeMuteEvent {}", confbridgeMuteEvent);

		// ConfBridge uses separate event types, so this one always sets muted to true and the
		// unmute handler below always sets it to false.
		updateAsteriskConferenceRoomUserMuteStatus(
				getAsteriskConferenceRoomUser(confbridgeMuteEvent.getConference(),
						confbridgeMuteEvent.getChannel()), true);
	}

	private void handleEvent(String asteriskServerHash, ConfbridgeUnmuteEvent confbridgeUnmuteEvent) {
		logger.debug("Handling ConfbridgeUnmuteEvent {}", confbridgeUnmuteEvent);

		updateAsteriskConferenceRoomUserMuteStatus(
				getAsteriskConferenceRoomUser(confbridgeUnmuteEvent.getConference(),
						confbridgeUnmuteEvent.getChannel()), false);
	}

	private void handleEvent(String asteriskServerHash, ConfbridgeTalkingEvent confbridgeTalkingEvent) {
		logger.debug("Handling ConfbridgeTalkingEvent {}", confbridgeTalkingEvent);

		// A talking event for a room or channel that is not tracked throws from the lookup and
		// never reaches the setter.
		updateAsteriskConferenceRoomUserTalkingStatus(
				getAsteriskConferenceRoomUser(confbridgeTalkingEvent.getConference(),
						confbridgeTalkingEvent.getChannel()),
				confbridgeTalkingEvent.getTalkingStatus());
	}

	/**
	 * Strict lookup used by the mute and talking handlers: an unknown channel, room or member each
	 * throws IllegalStateException. The lookups run in order, channel then room then user, so the
	 * message names the first missing piece.
	 */
	private AsteriskConferenceRoomUser getAsteriskConferenceRoomUser(String room,
			String asteriskChannelName) throws IllegalStateException {
		AsteriskChannel asteriskChannel = asteriskManager.getAsteriskChannelManager()
				.getAsteriskChannels().get("name", asteriskChannelName);

		if (asteriskChannel == null) {
			throw new IllegalStateException("Failed to locate asterisk channel "
					+ asteriskChannelName);
		}

		AsteriskConferenceRoom asteriskConferenceRoom = asteriskConferenceRooms.get("name", room);

		if (asteriskConferenceRoom == null) {
			throw new IllegalStateException("Failed to locate conference room " + room);
		}

		AsteriskConferenceRoomUser asteriskConferenceRoomUser = asteriskConferenceRoom
				.getAsteriskConferenceRoomUsers().get("asteriskChannel", asteriskChannel);

		if (asteriskConferenceRoomUser == null) {
			throw new IllegalStateException(
					"Failed to locate conference room user with channel " + asteriskChannel);
		}

		return asteriskConferenceRoomUser;
	}
}
