/*
 * Turns changes in the core server's PBX model into published PBX events. startup walks the model
 * tree (extensions and their devices, queues with agents and statistics, call segments, conference
 * rooms and their calls) and registers this object as a collection or property listener at each
 * point; shutdown removes the same registrations. collectionChange keeps those registrations in
 * step with objects that appear or vanish, and it fires events for queue entry and exit, dialing,
 * conference rooms, agent login and logout, and hangup. propertyChange fires events for DND,
 * pause, link, statistic, mute and talk changes. The fire methods filter by queue state, by a
 * full-user relation or by the conference-room switch, then send through EventPublisher stamped
 * with coreServerId, and some set a call segment's apiEnabled flag, which later decides whether
 * its hangup is published. Both setters must run before startup.
 */
package com.evleren.panel.server.core.pbx.event;

import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.event.AgentLoginEvent;
import com.evleren.panel.lib.pbx.event.AgentLogoutEvent;
import com.evleren.panel.lib.pbx.event.AgentPauseEvent;
import com.evleren.panel.lib.pbx.event.AgentStatEvent;
import com.evleren.panel.lib.pbx.event.AgentUnpauseEvent;
import com.evleren.panel.lib.pbx.event.ConfereceRoomCallUnmuteEvent;
import com.evleren.panel.lib.pbx.event.ConferenceRoomCallEnterEvent;
import com.evleren.panel.lib.pbx.event.ConferenceRoomCallLeaveEvent;
import com.evleren.panel.lib.pbx.event.ConferenceRoomCallMuteEvent;
import com.evleren.panel.lib.pbx.event.ConferenceRoomCallTalkBeginEvent;
import com.evleren.panel.lib.pbx.event.ConferenceRoomCallTalkEndEvent;
import com.evleren.panel.lib.pbx.event.DNDDisableEvent;
import com.evleren.panel.lib.pbx.event.DNDEnableEvent;
import com.evleren.panel.lib.pbx.event.DialBeginEvent;
import com.evleren.panel.lib.pbx.event.DialEndEvent;
import com.evleren.panel.lib.pbx.event.HangupEvent;
import com.evleren.panel.lib.pbx.event.LinkBeginEvent;
import com.evleren.panel.lib.pbx.event.LinkEndEvent;
import com.evleren.panel.lib.pbx.event.QueueCallEnterEvent;
import com.evleren.panel.lib.pbx.event.QueueCallLeaveEvent;
import com.evleren.panel.lib.pbx.event.QueueStatEvent;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.ConferenceRoomCallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.pbx.service.model.CoreServerPbxModelService;
import com.evleren.panel.lib.util.BidirectionalMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is the listener on every watched collection and property, so both callbacks tell
 * sources apart by the value's type, the event source or the property name.
 */
public class PBXEventProvider implements CollectionChangeListener, PropertyChangeListener {

	private static Logger logger = LoggerFactory.getLogger(PBXEventProvider.class);

	/**
	 * Read once in startup from a bundle property and put into every published event; it stays
	 * null if the property is missing.
	 */
	private String coreServerId;
	/**
	 * Obtained in startup through coreServerPbxModelService; shutdown walks the same model again
	 * to unregister.
	 */
	private PBXModel pbxModel;
	private CoreServerPbxModelService coreServerPbxModelService;
	/**
	 * Every fire method sends through this without a null check, so it must be set before startup
	 * begins delivering changes.
	 */
	private EventPublisher eventPublisher;
	
	//keep track of link relationships so that we can remove the link ids if one of the call segments is destroyed
	private BidirectionalMap<String, String> linkRelationships = new BidirectionalMap<String, String>(); 

	/**
	 * Each top-level collection gets its listener first, and then the members already present are
	 * wired by hand, since they were added before this object was listening; addExtension,
	 * addQueue, addAgent and addConferenceRoom repeat this one level down.
	 */
	public void startup(ComponentContext context) {
		logger.info("Starting pbx event provider");
		coreServerId = context.getBundleContext().getProperty("com.evleren.panel.server.id");
		// A missing id is only logged, with a fresh exception for the stack trace; startup carries
		// on and events are then sent with a null id.
		if (coreServerId == null) {
			logger.error("Failed to load core server id", new IllegalStateException());
		}
		
		pbxModel = coreServerPbxModelService.getCoreServerPbxModel();
		pbxModel.addCollectionChangeListener("extension", this);
		for (Extension extension : pbxModel.getExtensions()) {
			addExtension(extension);
		}
		pbxModel.addCollectionChangeListener("queue",		 	 this);
		for (Queue queue : pbxModel.getQueues()) {
			addQueue(queue);
		}
		pbxModel.addCollectionChangeListener("callSegment", this);
		for (CallSegment callSegment : pbxModel.getCallSegments()) {
			addCallSegment(callSegment);
		}
		pbxModel.addCollectionChangeListener("conferenceRoom", this);
		for (ConferenceRoom conferenceRoom : pbxModel.getConferenceRooms()) {
			addConferenceRoom(conferenceRoom);
		}
	}
	
	/**
	 * Mirrors startup step for step, removing each collection listener and then unwiring the
	 * members still present.
	 */
	public void shutdown() {
		logger.info("Stopping pbx event provider");
		pbxModel.removeCollectionChangeListener("extension", this);
		for (Extension extension : pbxModel.getExtensions()) {
			removeExtension(extension);
		}
		pbxModel.removeCollectionChangeListener("queue",		 	 this);
		for (Queue queue : pbxModel.getQueues()) {
			removeQueue(queue);
		}
		pbxModel.removeCollectionChangeListener("callSegment", this);
		for (CallSegment callSegment : pbxModel.getCallSegments()) {
			removeCallSegment(callSegment);
		}
		pbxModel.removeCollectionChangeListener("conferenceRoom", this);
		for (ConferenceRoom conferenceRoom : pbxModel.getConferenceRooms()) {
			removeConferenceRoom(conferenceRoom);
		}
	}

	public void setCoreServerPbxModelService(CoreServerPbxModelService coreServerPbxModelService) {
		this.coreServerPbxModelService = coreServerPbxModelService;
	}
	
	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	/**
	 * Devices added or removed later arrive through this "device" collection, and collectionChange
	 * routes them to addDevice or removeDevice.
	 */
	private void addExtension(Extension extension) {
		extension.addCollectionChangeListener("device", this);
		for (Device device : extension.getDevices()) {
			addDevice(device);
		}
	}
	
	private void removeExtension(Extension extension) {
		extension.removeCollectionChangeListener("device", this);
		for (Device device : extension.getDevices()) {
			removeDevice(device);
		}
	}
	
	/**
	 * Only doNotDisturb is watched on a device; propertyChange maps it to a DND event for the
	 * device's extension.
	 */
	private void addDevice(Device device) {
		device.addPropertyChangeListener("doNotDisturb", this);
	}

	private void removeDevice(Device device) {
		device.removePropertyChangeListener("doNotDisturb", this);
	}
	
	/**
	 * Only segments in the model's top-level collection are wired here; "dialingToCallSegment"
	 * drives dial begin and end, and "linkedCallSegment" drives link begin and end.
	 */
	private void addCallSegment(CallSegment callSegment) {
		callSegment.addCollectionChangeListener("dialingToCallSegment", this);
		callSegment.addPropertyChangeListener("linkedCallSegment", this);
	}
	
	private void removeCallSegment(CallSegment callSegment) {
		callSegment.removeCollectionChangeListener("dialingToCallSegment", this);
		callSegment.removePropertyChangeListener("linkedCallSegment", this);
	}
	
	/**
	 * The queue's "callSegment" collection yields enter and leave events without wiring the
	 * segment itself. Queue and agent statistics share addStatistic, and propertyChange tells them
	 * apart by the statistic's parent.
	 */
	private void addQueue(Queue queue) {
		queue.addCollectionChangeListener("callSegment", this);
		queue.addCollectionChangeListener("statistic", this);
		for (Statistic<?> statistic : queue.getStatistics()) {
			addStatistic(statistic);
		}
		queue.addCollectionChangeListener("agent", this);
		for (Agent agent : queue.getAgents()) {
			addAgent(agent);
		}
	}
	
	private void removeQueue(Queue queue) {
		queue.removeCollectionChangeListener("callSegment", this);
		queue.removeCollectionChangeListener("statistic", this);
		for (Statistic<?> statistic : queue.getStatistics()) {
			removeStatistic(statistic);
		}
		queue.removeCollectionChangeListener("agent", this);
		for (Agent agent : queue.getAgents()) {
			removeAgent(agent);
		}
	}
	
	/**
	 * Pause changes and the agent's own statistics are watched; login and logout come from the
	 * queue's "agent" collection instead.
	 */
	private void addAgent(Agent agent) {
		agent.addPropertyChangeListener("paused", this);
		agent.addCollectionChangeListener("statistic", this);
		for (Statistic<?> statistic : agent.getStatistics()) {
			addStatistic(statistic);
		}
	}
	
	private void removeAgent(Agent agent) {
		agent.removePropertyChangeListener("paused", this);
		agent.removeCollectionChangeListener("statistic", this);
		for (Statistic<?> statistic : agent.getStatistics()) {
			removeStatistic(statistic);
		}
	}
	
	private void addStatistic(Statistic<?> statistic) {
		statistic.addPropertyChangeListener("value", this);
	}
	
	private void removeStatistic(Statistic<?> statistic) {
		statistic.removePropertyChangeListener("value", this);
	}
	
	/**
	 * Each call in the room is cast to ConferenceRoomCallSegment through getExtendedCallSegment,
	 * so an extended segment of any other type throws ClassCastException here.
	 */
	private void addConferenceRoom(ConferenceRoom conferenceRoom) {
		for (CallSegment call : conferenceRoom.getCallSegments()) {
			addConferenceRoomCall((ConferenceRoomCallSegment)call.getExtendedCallSegment());
		}
		conferenceRoom.addCollectionChangeListener("callSegment", this);
	}
	
	/**
	 * The listener is dropped before the walk, the reverse of the order in addConferenceRoom.
	 */
	private void removeConferenceRoom(ConferenceRoom conferenceRoom) {
		conferenceRoom.removeCollectionChangeListener("callSegment", this);
		for (CallSegment call : conferenceRoom.getCallSegments()) {
			removeConferenceRoomCall((ConferenceRoomCallSegment)call.getExtendedCallSegment());
		}
	}
	
	/**
	 * Mute and talk changes on the extended segment drive conference events; their handlers find
	 * the room through getContainer.
	 */
	private void addConferenceRoomCall(ConferenceRoomCallSegment conferenceRoomCallSegment) {
		conferenceRoomCallSegment.addPropertyChangeListener("muted", this);
		conferenceRoomCallSegment.addPropertyChangeListener("talking", this);
	}
	
	private void removeConferenceRoomCall(ConferenceRoomCallSegment conferenceRoomCallSegment) {
		conferenceRoomCallSegment.removePropertyChangeListener("muted", this);
		conferenceRoomCallSegment.removePropertyChangeListener("talking", this);
	}
	
	/**
	 * Dispatch is on the changed element's type, and any event type other than ADD is handled as a
	 * removal. For call segments the source sets the meaning: the model's collection means a call
	 * began or ended, a queue's means it entered or left that queue, another segment's means a
	 * dial target was added or dropped, and a conference room's means it joined or left the room.
	 */
	public void collectionChange(CollectionChangeEvent event) {
		if (event.getValue() instanceof CallSegment) {
			CallSegment callSegment = (CallSegment)event.getValue();
			ModelObject parent = (ModelObject)event.getSource();
			if (parent instanceof PBXModel) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addCallSegment(callSegment);
				}
				else {
					// Hangup is fired before the listeners are dropped; fireHangupEvent also
					// clears any link pair holding this segment's id, so a later unlink reported
					// by the partner finds no pair and publishes nothing.
					fireHangupEvent(callSegment);
					removeCallSegment(callSegment);
				}
			}
			else if (parent instanceof Queue) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					fireQueueCallEnterEvent((Queue)parent, callSegment);
				}
				else {
					fireQueueCallLeaveEvent((Queue)parent, callSegment);
				}
			}
			else if (parent instanceof CallSegment) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					fireDialBeginEvent((CallSegment)parent, callSegment);
				}
				else {
					fireDialEndEvent((CallSegment)parent, callSegment);
				}
			}
			else if (parent instanceof ConferenceRoom) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					// Listeners go onto the extended segment before the enter event is published,
					// and on removal come off before the leave event.
					addConferenceRoomCall((ConferenceRoomCallSegment)callSegment.getExtendedCallSegment());
					fireConferenceRoomCallEnterEvent((ConferenceRoom)parent, callSegment);
				}
				else {
					removeConferenceRoomCall((ConferenceRoomCallSegment)callSegment.getExtendedCallSegment());
					fireConferenceRoomCallLeaveEvent((ConferenceRoom)parent, callSegment);
				}
			}
		}
		else if (event.getValue() instanceof Agent) {
			Agent agent = (Agent)event.getValue();
			// Login is published before the agent's listeners are added, and logout before they
			// are removed.
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				fireAgentLoginEvent(agent);
				addAgent(agent);
			}
			else {
				fireAgentLogoutEvent(agent);
				removeAgent(agent);
			}
		}
		else if (event.getValue() instanceof ConferenceRoom) {
			ConferenceRoom conferenceRoom = (ConferenceRoom)event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addConferenceRoom(conferenceRoom);
			}
			else {
				removeConferenceRoom(conferenceRoom);
			}
		}
		else if (event.getValue() instanceof Extension) {
			Extension extension = (Extension)event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addExtension(extension);
			}
			else {
				removeExtension(extension);
			}
		}
		else if (event.getValue() instanceof Device) {
			Device device = (Device)event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addDevice(device);
			}
			else {
				removeDevice(device);
			}
		}
		else if (event.getValue() instanceof Queue) {
			Queue queue = (Queue)event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addQueue(queue);
			}
			else {
				removeQueue(queue);
			}
		}
		else if (event.getValue() instanceof Statistic<?>) {
			Statistic<?> statistic = (Statistic<?>)event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addStatistic(statistic);
			}
			else {
				removeStatistic(statistic);
			}			
		}
	}

	/**
	 * Dispatch is on the property name; names other than the six handled here are ignored.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		//Extension dnd property change
		if (event.getPropertyName().equals("doNotDisturb")) {
			Boolean dndEnabled = (Boolean)event.getNewValue();
			Device device = (Device)event.getSource();
			// A device without an extension yields no event, since DND events are built from the
			// extension.
			if (device == null || device.getExtension() == null) {
				return;
			}
			
			if (dndEnabled) {
				fireDndEnableEvent(device.getExtension());			
			}
			else {
				fireDndDisableEvent(device.getExtension());
			}
		}
		//Agent pause property change
		else if (event.getPropertyName().equals("paused")) {
			Agent agent = (Agent)event.getSource();
			boolean paused = (Boolean)event.getNewValue();
			if (paused) {
				fireAgentPauseEvent(agent);
			}
			else {
				fireAgentUnpauseEvent(agent);
			}
		}
		//Call segment linked
		else if (event.getPropertyName().equals("linkedCallSegment")) {
			// Both ends of a link report their own change. Example: A links to B; A's event fires
			// begin and records A→B, then B's event finds that pair through hasLinkRelationship
			// and publishes nothing. A segment that moves straight from one partner to another
			// fires only the begin for the new partner here.
			CallSegment sourceCallSegment = (CallSegment)event.getSource();
			CallSegment oldCallSegment = (CallSegment)event.getOldValue();
			CallSegment newCallSegment = (CallSegment)event.getNewValue();
			if (newCallSegment != null) {
				fireLinkBeginEvent(sourceCallSegment, newCallSegment);
			}
			else if (oldCallSegment != null) {
				fireUnlinkEvent(sourceCallSegment, oldCallSegment);
			}
		}
		// Statistic change
		else if (event.getPropertyName().equals("value")) {
			// A statistic whose parent is neither a queue nor an agent publishes nothing.
			Statistic<?> statistic = (Statistic<?>)event.getSource();
			if (statistic.getParent() instanceof Queue) {
				fireQueueStatEvent((Queue)statistic.getParent(), statistic);
			}
			else if (statistic.getParent() instanceof Agent) {
				fireAgentStatEvent((Agent)statistic.getParent(), statistic);
			}
		}
		// ConferenceRoomCallSegment muted
		else if (event.getPropertyName().equals("muted")) {
			ConferenceRoomCallSegment conferenceRoomCallSegment = (ConferenceRoomCallSegment)event.getSource();
			// The room is the segment's container, and the new state is read back through isMuted
			// rather than taken from the event.
			ConferenceRoom conferenceRoom = (ConferenceRoom)conferenceRoomCallSegment.getContainer();
			if (conferenceRoomCallSegment.isMuted()) {
				fireConferenceRoomCallMuteEvent(conferenceRoom, conferenceRoomCallSegment);
			}
			else {
				fireConferenceRoomCallUnmuteEvent(conferenceRoom, conferenceRoomCallSegment);
			}
		}
		// ConferenceRoomCallSegment talking
		else if (event.getPropertyName().equals("talking")) {
			ConferenceRoomCallSegment conferenceRoomCallSegment = (ConferenceRoomCallSegment)event.getSource();
			// As with muted, the room comes from getContainer and the state from isTalking.
			ConferenceRoom conferenceRoom = (ConferenceRoom)conferenceRoomCallSegment.getContainer();
			if (conferenceRoomCallSegment.isTalking()) {
				fireConferenceRoomCallTalkingBeginEvent(conferenceRoom, conferenceRoomCallSegment);
			}
			else {
				fireConferenceRoomCallTalkingEndEvent(conferenceRoom, conferenceRoomCallSegment);
			}
		}
	}
	
	/**
	 * DND events are published only for extensions that PbxUtilities.relatedToFullUser accepts.
	 */
	private void fireDndEnableEvent(Extension extension) {
		if (!PbxUtilities.relatedToFullUser(extension)) {
			return;
		}
		eventPublisher.send(new DNDEnableEvent(coreServerId, extension));
	}
	
	private void fireDndDisableEvent(Extension extension) {
		if (!PbxUtilities.relatedToFullUser(extension)) {
			return;
		}
		eventPublisher.send(new DNDDisableEvent(coreServerId, extension));
	}
	
	/**
	 * Queue statistics are published only while the queue is enabled.
	 */
	private void fireQueueStatEvent(Queue queue, Statistic<?> statistic) {
		if (!queue.isEnabled()) {
			return;
		}
		eventPublisher.send(new QueueStatEvent(coreServerId, queue, statistic));
	}
	
	/**
	 * Agent events here and below need both an enabled queue and a full-user relation, and
	 * agent.getQueue() must not be null.
	 */
	private void fireAgentStatEvent(Agent agent, Statistic<?> statistic) {
		if (!(agent.getQueue().isEnabled() && PbxUtilities.relatedToFullUser(agent))) {
			return;
		}
		eventPublisher.send(new AgentStatEvent(coreServerId, agent, statistic));
	}
	
	/**
	 * Besides publishing, this sets the segment's apiEnabled flag from the queue's state;
	 * fireHangupEvent later publishes a hangup for any segment with the flag set, even one without
	 * a full-user relation.
	 */
	private void fireQueueCallEnterEvent(Queue queue, CallSegment callSegment) {
		if (!queue.isEnabled()) {
			callSegment.setApiEnabled(false);
			return;
		}
		callSegment.setApiEnabled(true);
		eventPublisher.send(new QueueCallEnterEvent(coreServerId, queue, callSegment));
	}
	
	/**
	 * Leaving a queue does not touch apiEnabled, so the flag set on entry still counts at hangup.
	 */
	private void fireQueueCallLeaveEvent(Queue queue, CallSegment callSegment) {
		if (!queue.isEnabled()) {
			return;
		}
		eventPublisher.send(new QueueCallLeaveEvent(coreServerId, queue, callSegment));
	}
	
	private void fireAgentLoginEvent(Agent agent) {
		if (!(agent.getQueue().isEnabled() && PbxUtilities.relatedToFullUser(agent))) {
			return;
		}
		eventPublisher.send(new AgentLoginEvent(coreServerId, agent));
	}
	
	private void fireAgentLogoutEvent(Agent agent) {
		if (!(agent.getQueue().isEnabled() && PbxUtilities.relatedToFullUser(agent))) {
			return;
		}
		eventPublisher.send(new AgentLogoutEvent(coreServerId, agent));
	}
	
	private void fireAgentPauseEvent(Agent agent) {
		if (!(agent.getQueue().isEnabled() && PbxUtilities.relatedToFullUser(agent))) {
			return;
		}
		eventPublisher.send(new AgentPauseEvent(coreServerId, agent));		
	}
	
	private void fireAgentUnpauseEvent(Agent agent) {
		if (!(agent.getQueue().isEnabled() && PbxUtilities.relatedToFullUser(agent))) {
			return;
		}
		eventPublisher.send(new AgentUnpauseEvent(coreServerId, agent));		
	}
	
	/**
	 * The link pair is cleared first, whatever the filter decides, so linkRelationships keeps no
	 * ids of ended segments. Publication needs apiEnabled, set by a queue, link or dial, or a
	 * full-user relation.
	 */
	private void fireHangupEvent(CallSegment callSegment) {
		removeLinkRelationship(callSegment.getId());
		if (!(callSegment.isApiEnabled() || PbxUtilities.relatedToFullUser(callSegment))) {
			return;
		}
		eventPublisher.send(new HangupEvent(coreServerId, callSegment));		
	}
	
	/**
	 * The pair is recorded before the full-user check, so a link without a full user still counts
	 * as fired, and its later unlink is matched and dropped without an event.
	 */
	private void fireLinkBeginEvent(CallSegment callSegment1, CallSegment callSegment2) {
		//If these two call segments have already had their link events fired refuse to fire the event again
		if (hasLinkRelationship(callSegment1.getId(), callSegment2.getId())) {
			return;
		}
		addLinkRelationship(callSegment1.getId(), callSegment2.getId());
		// A full user on either end enables both segments; otherwise both are disabled, overriding
		// any flag set earlier by a queue or a dial.
		if (!(PbxUtilities.relatedToFullUser(callSegment1) || PbxUtilities.relatedToFullUser(callSegment2))) {
			callSegment1.setApiEnabled(false);
			callSegment2.setApiEnabled(false);
			return;
		}
		callSegment1.setApiEnabled(true);
		callSegment2.setApiEnabled(true);
		eventPublisher.send(new LinkBeginEvent(coreServerId, callSegment1, callSegment2));		
	}
	
	/**
	 * Only a pair recorded by fireLinkBeginEvent can end; it is removed before filtering, so the
	 * second end's report, or any repeat, publishes nothing.
	 */
	private void fireUnlinkEvent(CallSegment callSegment1, CallSegment callSegment2) {
		if (!hasLinkRelationship(callSegment1.getId(), callSegment2.getId())) {
			return;
		}
		removeLinkRelationship(callSegment1.getId(), callSegment2.getId());
		if (!(PbxUtilities.relatedToFullUser(callSegment1) || PbxUtilities.relatedToFullUser(callSegment2))) {
			return;
		}
		eventPublisher.send(new LinkEndEvent(coreServerId, callSegment1, callSegment2));				
	}
	
	/**
	 * A dial is published when either end has a full-user relation, and then both segments are
	 * enabled.
	 */
	private void fireDialBeginEvent(CallSegment srcCallSegment, CallSegment destCallSegment) {
		if (PbxUtilities.relatedToFullUser(srcCallSegment) || PbxUtilities.relatedToFullUser(destCallSegment)) {
			srcCallSegment.setApiEnabled(true);
			destCallSegment.setApiEnabled(true);
			eventPublisher.send(new DialBeginEvent(coreServerId, srcCallSegment, destCallSegment));		
		}
		else if (srcCallSegment.getDialingToCallSegments().size() == 1) {
			//Only the first dial target without a full user disables the api on both call segments
			srcCallSegment.setApiEnabled(false);
			// Example with no full user on any side: caller A dials B, then C; if the collection
			// already holds the new target, B's add sees size 1 and disables A and B, while C's
			// add sees size 2 and leaves both flags as they were.
			destCallSegment.setApiEnabled(false);
		}
	}

	/**
	 * Dial end uses the same filter as dial begin but leaves the apiEnabled flags untouched.
	 */
	private void fireDialEndEvent(CallSegment srcCallSegment, CallSegment destCallSegment) {
		if (!(PbxUtilities.relatedToFullUser(srcCallSegment) || PbxUtilities.relatedToFullUser(destCallSegment))) {
			return;
		}
		eventPublisher.send(new DialEndEvent(coreServerId, srcCallSegment, destCallSegment));
	}
	
	/**
	 * Conference events here and below are published only while the model's conference-room switch
	 * is on; enter and leave pass the segment before the room, the reverse of this method's
	 * parameter order.
	 */
	private void fireConferenceRoomCallEnterEvent(ConferenceRoom conferenceRoom, CallSegment callSegment) {
		if (!pbxModel.isEnableConferenceRooms()) {
			return;
		}
		eventPublisher.send(new ConferenceRoomCallEnterEvent(coreServerId, callSegment, conferenceRoom));
	}
	
	private void fireConferenceRoomCallLeaveEvent(ConferenceRoom conferenceRoom, CallSegment callSegment) {
		if (!pbxModel.isEnableConferenceRooms()) {
			return;
		}
		eventPublisher.send(new ConferenceRoomCallLeaveEvent(coreServerId, callSegment, conferenceRoom));
	}
	
	private void fireConferenceRoomCallMuteEvent(ConferenceRoom conferenceRoom, ConferenceRoomCallSegment conferenceRoomCallSegment) {
		if (!pbxModel.isEnableConferenceRooms()) {
			return;
		}
		// Mute, unmute and talk events carry the extended segment's parent, not the extended
		// segment itself.
		eventPublisher.send(new ConferenceRoomCallMuteEvent(coreServerId, conferenceRoomCallSegment.getParent(), conferenceRoom));
	}
	
	private void fireConferenceRoomCallUnmuteEvent(ConferenceRoom conferenceRoom, ConferenceRoomCallSegment conferenceRoomCallSegment) {
		if (!pbxModel.isEnableConferenceRooms()) {
			return;
		}
		eventPublisher.send(new ConfereceRoomCallUnmuteEvent(coreServerId, conferenceRoomCallSegment.getParent(), conferenceRoom));	
	}
	
	private void fireConferenceRoomCallTalkingBeginEvent(ConferenceRoom conferenceRoom, ConferenceRoomCallSegment conferenceRoomCallSegment) {
		if (!pbxModel.isEnableConferenceRooms()) {
			return;
		}
		eventPublisher.send(new ConferenceRoomCallTalkBeginEvent(coreServerId, conferenceRoomCallSegment.getParent(), conferenceRoom));
	}	
	
	private void fireConferenceRoomCallTalkingEndEvent(ConferenceRoom conferenceRoom, ConferenceRoomCallSegment conferenceRoomCallSegment) {
		if (!pbxModel.isEnableConferenceRooms()) {
			return;
		}
		eventPublisher.send(new ConferenceRoomCallTalkEndEvent(coreServerId, conferenceRoomCallSegment.getParent(), conferenceRoom));
	}
	
	/**
	 * Stores the pair one way only, keyed by the first id; the lookup and removal below test both
	 * orders.
	 */
	private void addLinkRelationship(String callSegmentId1, String callSegmentId2) {
		linkRelationships.put(callSegmentId1, callSegmentId2);
	}
	
	/**
	 * Tries the pair as id1→id2 and then as id2→id1, removing the entry by whichever id is its
	 * key. Example: with A→B stored, removeLinkRelationship(B, A) finds nothing under B, then
	 * finds B under A and removes key A.
	 */
	private void removeLinkRelationship(String callSegmentId1, String callSegmentId2) {
		String csid2 = linkRelationships.getValue(callSegmentId1);
		if (callSegmentId2.equals(csid2)) {
			linkRelationships.removeByKey(callSegmentId1);
			return;
		}
		String csid1 = linkRelationships.getValue(callSegmentId2);
		if (callSegmentId1.equals(csid1)) {
			linkRelationships.removeByKey(callSegmentId2);
		}
	}
	
	/**
	 * Removes the id as a key and as a value, so the pair goes whichever way it was stored.
	 */
	private void removeLinkRelationship(String callSegmentId) {
		linkRelationships.removeByKey(callSegmentId);
		linkRelationships.removeByValue(callSegmentId);
	}
	
	/**
	 * Order does not matter: (A, B) and (B, A) both match a stored A→B, which is how the second
	 * end of a link is recognized.
	 */
	private boolean hasLinkRelationship(String callSegmentId1, String callSegmentId2) {
		String csid2 = linkRelationships.getValue(callSegmentId1);
		if (callSegmentId2.equals(csid2)) {
			return true;
		}
		String csid1 = linkRelationships.getValue(callSegmentId2);
		if (callSegmentId1.equals(csid1)) {
			return true;
		}
		return false;
	}
}
