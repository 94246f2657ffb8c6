/*
 * Mirrors Asterisk queue state into the PBX model's Queue, Agent and CallSegment objects. A queue
 * configuration added to the configuration model creates a Queue with zeroed statistics. When an
 * Asterisk queue whose name equals the configuration identifier exists and the Queue is enabled,
 * bindQueue links the two, listens to the Asterisk queue, copies its statistics and replays its
 * waiting entries and members. Entries become QueueCallSegments attached to the caller's existing
 * CallSegment, members become Agents tied to an Extension where one is found, and paired
 * ConcurrentHashMaps hold each link in both directions. The inner listener classes route Asterisk,
 * configuration and PBX model events into the private methods and log the exceptions they catch,
 * and whichever of the configuration and the Asterisk queue appears second triggers the bind.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskQueue;
import com.evleren.panel.lib.asterisk.model.AsteriskQueueEntry;
import com.evleren.panel.lib.asterisk.model.AsteriskQueueMember;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.DateAndTimeStatistic;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.DoubleStatistic;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.IntegerStatistic;
import com.evleren.panel.lib.pbx.model.PercentageStatistic;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.QueueCallSegment;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.pbx.model.StringStatistic;
import com.evleren.panel.lib.pbx.model.TimeStatistic;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueDriver {

	/**
	 * Orders call segments by the time they entered the queue, earliest first; every segment
	 * passed in must carry a QueueCallSegment as its extended call segment, or the cast fails.
	 */
	private class QueueCallSegmentComparator implements Comparator<CallSegment> {
		public int compare(CallSegment callSegmentOne, CallSegment callSegmentTwo) {
			QueueCallSegment queueCallSegmentOne = (QueueCallSegment) callSegmentOne.getExtendedCallSegment();
			QueueCallSegment queueCallSegmentTwo = (QueueCallSegment) callSegmentTwo.getExtendedCallSegment();
			// Equal entry times compare as 0, and since Collections.sort is stable, such segments
			// keep their existing list order.
			return new Long(queueCallSegmentOne.getTimeEntered()).compareTo(new Long(queueCallSegmentTwo.getTimeEntered()));
		}
	}
	
	private static Logger logger = LoggerFactory.getLogger(QueueDriver.class);
	
	/**
	 * Source of the Asterisk manager, the configuration model, the PBX model and the call segment
	 * driver that this class reads from and listens to.
	 */
	private final AsteriskDriver asteriskDriver;
	/**
	 * This pair links an Asterisk queue and its Queue only while they are bound: bindQueue fills
	 * both and unbindQueue clears both, so a null lookup means unbound, unconfigured or disabled.
	 */
	private final Map<AsteriskQueue, Queue> asteriskQueueToQueueMap;
	private final Map<Queue, AsteriskQueue> queueToAsteriskQueueMap;
	/**
	 * Channel stream resolvers still pending for LOCAL-channel entries; an entry stays here until
	 * its resolved channel is attached, or the entry is removed or its queue unbound.
	 */
	private final Map<AsteriskQueueEntry, ChannelStreamResolver> asteriskQueueEntryStreamResolvers;
	/**
	 * Filled in doAddAsteriskQueueEntryToAsteriskQueue; presence of an entry in this map is what
	 * marks it as already attached to a Queue.
	 */
	private final Map<AsteriskQueueEntry, CallSegment> asteriskQueueEntryToCallSegmentMap;
	private final Map<CallSegment, AsteriskQueueEntry> callSegmentToAsteriskQueueEntryMap;
	/**
	 * Every Agent created here is put in both maps, and refreshAgentExtensions throws if an agent
	 * in any PBX model queue has no member in the reverse map.
	 */
	private final Map<AsteriskQueueMember, Agent> asteriskQueueMemberToAgentMap;
	private final Map<Agent, AsteriskQueueMember> agentToAsteriskQueueMemberMap;
	/**
	 * Kept for the whole life of a configuration, whether or not an Asterisk queue is currently
	 * bound to its Queue.
	 */
	private final Map<Queue, AsteriskQueueConfiguration> queueToAsteriskQueueConfigurationMap;
	private final Map<AsteriskQueueConfiguration, Queue> asteriskQueueConfigurationToQueueMap;
	/**
	 * Each listener is created once and shared by every object it is attached to, so the same
	 * instance can later be removed by reference.
	 */
	private final AsteriskQueueManagerCollectionListener asteriskQueueManagerCollectionListener;
	private final AsteriskQueueEntryCollectionListener asteriskQueueEntryCollectionListener;
	private final AsteriskQueueMemberCollectionListener asteriskQueueMemberCollectionListener;
	private final ExtensionCollectionListener extensionCollectionListener;
	private final QueuePropertyListener queuePropertyListener;
	private final QueueMemberPropertyListener queueMemberPropertyListener;
	private final AsteriskQueueConfigurationCollectionListener asteriskQueueConfigurationCollectionListener; 
	private final AsteriskQueueConfigurationNamePropertyListener asteriskQueueConfigurationNamePropertyListener;
	private final AsteriskQueueConfigurationIdentifierPropertyListener asteriskQueueConfigurationIdentifierPropertyListener;
	private final AsteriskQueueConfigDestExtenPropertyListener asteriskQueueConfigDestExtenPropertyListener;
	private final QueueEnablePropertyListener queueEnablePropertyListener;
	private final ExensionNumberPropertyListener extensionNumberPropertyListener;
	
	public QueueDriver(AsteriskDriver asteriskDriver) {
		
		this.asteriskDriver = asteriskDriver;
		
		asteriskQueueToQueueMap = new ConcurrentHashMap<AsteriskQueue, Queue> ();
		queueToAsteriskQueueMap = new ConcurrentHashMap<Queue, AsteriskQueue> ();
		asteriskQueueEntryStreamResolvers = new ConcurrentHashMap<AsteriskQueueEntry, ChannelStreamResolver> ();
		asteriskQueueEntryToCallSegmentMap = new ConcurrentHashMap<AsteriskQueueEntry, CallSegment> ();
		callSegmentToAsteriskQueueEntryMap = new ConcurrentHashMap<CallSegment, AsteriskQueueEntry> ();
		asteriskQueueMemberToAgentMap = new ConcurrentHashMap<AsteriskQueueMember, Agent> ();
		agentToAsteriskQueueMemberMap = new ConcurrentHashMap<Agent, AsteriskQueueMember> ();
		queueToAsteriskQueueConfigurationMap = new ConcurrentHashMap<Queue, AsteriskQueueConfiguration> ();
		asteriskQueueConfigurationToQueueMap = new ConcurrentHashMap<AsteriskQueueConfiguration, Queue> ();
		asteriskQueueManagerCollectionListener = new AsteriskQueueManagerCollectionListener ();
		asteriskQueueEntryCollectionListener = new AsteriskQueueEntryCollectionListener ();
		asteriskQueueMemberCollectionListener = new AsteriskQueueMemberCollectionListener ();
		queuePropertyListener = new QueuePropertyListener ();
		queueMemberPropertyListener = new QueueMemberPropertyListener ();
		asteriskQueueConfigurationCollectionListener = new AsteriskQueueConfigurationCollectionListener ();
		asteriskQueueConfigurationNamePropertyListener = new AsteriskQueueConfigurationNamePropertyListener ();
		asteriskQueueConfigurationIdentifierPropertyListener = new AsteriskQueueConfigurationIdentifierPropertyListener ();
		asteriskQueueConfigDestExtenPropertyListener = new AsteriskQueueConfigDestExtenPropertyListener ();
		queueEnablePropertyListener = new QueueEnablePropertyListener ();
		extensionCollectionListener = new ExtensionCollectionListener ();
		extensionNumberPropertyListener = new ExensionNumberPropertyListener ();
		
		// Registration happens only after every map and listener above exists. Just three
		// listeners are attached here: the Asterisk queue manager, the configuration model's
		// "queue" collection and the PBX model's "extension" collection. Every other listener is
		// attached per object as queues, members, configurations and extensions appear.
		asteriskDriver.getAsteriskManager().
			getAsteriskQueueManager().addCollectionChangeListener(asteriskQueueManagerCollectionListener);
		
		asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().
			getConfigurationModel().
				addCollectionChangeListener("queue", asteriskQueueConfigurationCollectionListener);	
		
		asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().
			addCollectionChangeListener("extension", extensionCollectionListener);	
	}
	
	/**
	 * Returns null when the Asterisk queue has no enabled, configured Queue bound to it.
	 */
	public Queue getQueueFromAsteriskQueue(AsteriskQueue asteriskQueue) {
		return asteriskQueueToQueueMap.get(asteriskQueue);
	}
	
	public AsteriskQueueConfiguration getAsteriskQueueConfigurationFromQueue(Queue queue) {
		return queueToAsteriskQueueConfigurationMap.get(queue);
	}
	
	public AsteriskQueueEntry getAsteriskQueueEntryFromCallSegment(CallSegment callSegment) {
		return callSegmentToAsteriskQueueEntryMap.get(callSegment);
	}
	
	public AsteriskQueueMember getAsteriskQueueMemberFromAgent(Agent agent) {
		return agentToAsteriskQueueMemberMap.get(agent);
	}
	
	public AsteriskQueue getAsteriskQueueFromQueue(Queue queue) {
		return queueToAsteriskQueueMap.get(queue);
	}
	
	/**
	 * Called when Asterisk reports a new queue; it binds only when a configuration with a matching
	 * identifier already exists, otherwise addAsteriskQueueConfiguration finds the Asterisk queue
	 * later.
	 */
	private void addAsteriskQueue(AsteriskQueue asteriskQueue) throws AsteriskDriverException {
		
		//check and see if the queue has been configured
		AsteriskQueueConfiguration asteriskQueueConfiguration;
		if ((asteriskQueueConfiguration = asteriskDriver.getAsteriskManager().
				getAsteriskConfigurationManager().getConfigurationModel().
					getQueues().get("identifier", asteriskQueue.getName())) != null) {
			
			Queue queue;
			// A configuration with no Queue in the map means the two configuration maps are out of
			// step, since addAsteriskQueueConfiguration fills them together.
			if ((queue = asteriskQueueConfigurationToQueueMap.get(asteriskQueueConfiguration)) == null)
				throw new AsteriskDriverException("Failed to locate queue bound to asterisk queue configuration " + asteriskQueueConfiguration);
			
			// bindQueue still returns without binding when the Queue is disabled.
			bindQueue(asteriskQueue, queue);
		}
	}
	
	/**
	 * An Asterisk queue that was never bound, for example one without a configuration, is ignored.
	 */
	private void removeAsteriskQueue(AsteriskQueue asteriskQueue) throws AsteriskDriverException {
		
		Queue queue;
		if ((queue = asteriskQueueToQueueMap.get(asteriskQueue)) != null) {
			unbindQueue(asteriskQueue, queue);
		}
	}
	
	/**
	 * LOCAL channels are not looked up directly; a LINK resolver is started instead, and the entry
	 * is attached later from QueueEntryStreamResolveListener with whatever channel it resolves to.
	 */
	private void addAsteriskQueueEntryToAsteriskQueue(AsteriskQueue asteriskQueue, AsteriskQueueEntry asteriskQueueEntry) throws AsteriskDriverException {
		if (asteriskQueueEntry.getAsteriskChannel().getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) {
			logger.debug("Launching channel stream resolver on channel {} with type {}", asteriskQueueEntry.getAsteriskChannel(), ChannelStreamResolver.Type.LINK);
			QueueEntryStreamResolveListener queueEntryStreamResolveListener = new QueueEntryStreamResolveListener (asteriskQueue, asteriskQueueEntry);
			ChannelStreamResolver channelStreamResolver = new ChannelStreamResolver(ChannelStreamResolver.Type.LINK, queueEntryStreamResolveListener);
			// Stored before resolve is called, so doAddAsteriskQueueEntryToAsteriskQueue and the
			// removal paths can find and destroy it even if the callback fires during resolve.
			asteriskQueueEntryStreamResolvers.put(asteriskQueueEntry, channelStreamResolver);
			channelStreamResolver.resolve(asteriskQueueEntry.getAsteriskChannel());
		} else {
			doAddAsteriskQueueEntryToAsteriskQueue (asteriskQueue, asteriskQueueEntry, asteriskQueueEntry.getAsteriskChannel());
		}
	}
	
	/**
	 * Does the actual attach; asteriskChannel is either the entry's own channel or the one a
	 * resolver found, and the call segment is located by that channel, not by the entry.
	 */
	private void doAddAsteriskQueueEntryToAsteriskQueue(
					AsteriskQueue asteriskQueue, 
					AsteriskQueueEntry asteriskQueueEntry,
					AsteriskChannel asteriskChannel) throws AsteriskDriverException {

		//destroy the channel stream resolver if it exists
		ChannelStreamResolver channelStreamResolver;
		// Present only for LOCAL entries; destroying it here ends resolution once its result has
		// been used.
		if ((channelStreamResolver = asteriskQueueEntryStreamResolvers.get(asteriskQueueEntry)) != null) {
			logger.debug("Destroying channel stream resolver for channel {} with type {}", asteriskChannel, channelStreamResolver.getType());
			channelStreamResolver.destroy();
			asteriskQueueEntryStreamResolvers.remove(asteriskQueueEntry);
		}
		
		//locate the queue by the asterisk queue
		Queue queue;
		if ((queue = getQueueFromAsteriskQueue(asteriskQueue)) == null)
			throw new AsteriskDriverException("Failed to locate queue for asterisk queue " + asteriskQueue);
		
		//locate the call segment by the asterisk channel
		CallSegment callSegment;
		// The CallSegment must already exist in the call segment driver; the queue only decorates
		// it and never creates one.
		if ((callSegment = asteriskDriver.getCallSegmentDriver().getCallSegmentFromAsteriskChannel(asteriskChannel)) == null)
			throw new AsteriskDriverException("Failed to locate call segment for asterisk channel call" + asteriskChannel);
		
		//create a new queue call segment
		QueueCallSegment queueCallSegment = new QueueCallSegment(queue, asteriskQueueEntry.getJoined());
		queueCallSegment.setParent(callSegment);
		// The new caller goes to the back: with two call segments already on the queue it gets
		// position 3. Positions are renumbered by join time only on removal.
		queueCallSegment.setPosition(queue.getCallSegments().values().size() + 1);
		
		//create a direct link to the call segment trough the asterisk queue entry and visa versa
		asteriskQueueEntryToCallSegmentMap.put(asteriskQueueEntry, callSegment);
		// These links let removeAsteriskQueueEntryFromAsteriskQueue find the segment and let
		// unbindQueue tell attached entries from ones still resolving.
		callSegmentToAsteriskQueueEntryMap.put(callSegment, asteriskQueueEntry);
		
		//set the queue call segment as the extended call segment and transport it to the queue
		logger.debug("Setting queue call segment {} on call segment {}", queueCallSegment, callSegment);
		callSegment.setExtendedCallSegment(queueCallSegment);
		// Records this queue as the segment's last queue; the removal path does not clear it.
		callSegment.setLastQueue(queue);
		
		logger.debug("Adding call segment {} to queue {}", callSegment, queue);
		queue.addCallSegment(callSegment);
	}
	
	/**
	 * Reverse of the attach path; an entry that never got a call segment, such as a LOCAL entry
	 * still resolving, ends in an exception after its resolver is destroyed.
	 */
	private void removeAsteriskQueueEntryFromAsteriskQueue(AsteriskQueue asteriskQueue, AsteriskQueueEntry asteriskQueueEntry) throws AsteriskDriverException {
		
		//destroy the channel stream resolver if it exists
		ChannelStreamResolver channelStreamResolver;
		if ((channelStreamResolver = asteriskQueueEntryStreamResolvers.get(asteriskQueueEntry)) != null) {
			logger.debug("Destroying channel stream resolver for channel {} with type {}", asteriskQueueEntry.getAsteriskChannel(), channelStreamResolver.getType());
			channelStreamResolver.destroy();
			asteriskQueueEntryStreamResolvers.remove(asteriskQueueEntry);
		}
		
		//locate the queue by the asterisk queue
		Queue queue;
		if ((queue = getQueueFromAsteriskQueue(asteriskQueue)) == null)
			throw new AsteriskDriverException("Failed to locate queue for asterisk queue " + asteriskQueue);
		
		//locate the call segment by the asterisk queue entry
		CallSegment callSegment;
		if ((callSegment = asteriskQueueEntryToCallSegmentMap.get(asteriskQueueEntry)) == null)
			throw new AsteriskDriverException("Failed to locate call segment for asterisk queue entry " + asteriskQueueEntry);
		
		//un-link the asterisk queue entry from the call segment and vice visa
		asteriskQueueEntryToCallSegmentMap.remove(asteriskQueueEntry);
		callSegmentToAsteriskQueueEntryMap.remove(callSegment);
		
		logger.debug("Removing call segment {} from queue {}", callSegment, queue);
		queue.removeCallSegment(callSegment);
		
		logger.debug("Un-setting queue call segment on call segment {}", callSegment);
		// Cleared only after the segment has left the queue, because rePositionQueueCallSegments
		// casts the extended segment of every segment still on it.
		callSegment.setExtendedCallSegment(null);
		
		// Closes the gap left by the departing caller, so the remaining positions run from 1
		// without holes.
		rePositionQueueCallSegments(queue);
	}
	
	/**
	 * Builds an Agent from the member's dynamic, paused and state values, plus penalty,
	 * lastCallTime and callsTaken statistics, then links it to an extension and adds it to the
	 * Queue.
	 */
	private void addAsteriskQueueMemberToAsteriskQueue(AsteriskQueue asteriskQueue, AsteriskQueueMember asteriskQueueMember) throws AsteriskDriverException {
		
		//add a property listener for the queue member
		asteriskQueueMember.addPropertyChangeListener(queueMemberPropertyListener);
		
		//locate the queue by the asterisk queue
		Queue queue;
		if ((queue = getQueueFromAsteriskQueue(asteriskQueue)) == null)
			throw new AsteriskDriverException("Failed to locate queue for asterisk queue " + asteriskQueue);
		
		//create a new agent
		Agent agent = new Agent(
			asteriskQueueMember.isDynamic(),
			asteriskQueueMember.isPaused(),
			Agent.State.valueOf(asteriskQueueMember.getState().toString()));
		// The state above is converted by enum name, so each member state name must also be an
		// Agent.State constant, or valueOf throws an unchecked IllegalArgumentException.
		agent.setName(asteriskQueueMember.getName());
		agent.setQueue(queue);
		
		IntegerStatistic penalty = new IntegerStatistic(agent, "penalty", asteriskQueueMember.getPenalty());
		agent.addStatistic(penalty);
		
		// The pattern string is only a display format handed to the statistic.
		DateAndTimeStatistic lastCallTime = new DateAndTimeStatistic(agent, "lastCallTime", asteriskQueueMember.getLastCallTime(), "EEE, d MMM yyyy hh:mm:ss aaa");
		agent.addStatistic(lastCallTime);
		
		IntegerStatistic totalCallStatistic;
		if ((totalCallStatistic = (IntegerStatistic) queue.getStatistics().get("name", "totalCalls")) != null) {
			// The queue's totalCalls is refreshed from abandoned plus completed before the agent's
			// callsTaken statistic is given it as its total; with 3 abandoned and 7 completed it
			// becomes 10.
			totalCallStatistic.setValue(asteriskQueue.getAbandoned() + asteriskQueue.getCompleted());
			
			PercentageStatistic callsTaken = new PercentageStatistic(agent, "callsTaken", asteriskQueueMember.getCallsTaken(), totalCallStatistic, true);
			agent.addStatistic(callsTaken);
		} else {
			throw new AsteriskDriverException("Failed to locate the totalCalls statistic");
		}
		
		//locate the location that the agent is using
		Extension extension;
		// A member whose location matches neither a device extension nor a LOCAL pattern gets no
		// extension; refreshAgentExtensions can attach one later.
		if ((extension = getExtensionForAsteriskQueueMember(asteriskQueueMember)) != null) {
			logger.debug("Setting extension {} on agent {}", extension, agent);
			
			agent.setExtension(extension);
			extension.addAgent(agent);
		}
		
		//create a direct link to the queue agent and visa versa 
		asteriskQueueMemberToAgentMap.put(asteriskQueueMember, agent);
		// Later property events and refreshAgentExtensions find the agent only through these two
		// maps.
		agentToAsteriskQueueMemberMap.put(agent, asteriskQueueMember);
		
		//add the agent to the queue
		logger.debug("Adding agent {} to queue {}", agent, queue);
		queue.addAgent(agent);
	}
	
	private void removeAsteriskQueueMemberFromAsteriskQueue(AsteriskQueue asteriskQueue, AsteriskQueueMember asteriskQueueMember) throws AsteriskDriverException {
		
		//remove the queue member property listener
		asteriskQueueMember.removePropertyChangeListener(queueMemberPropertyListener);
		
		//locate the queue by looking at the parent
		Queue queue;
		if ((queue = getQueueFromAsteriskQueue(asteriskQueue)) == null)
			throw new AsteriskDriverException("Failed to locate queue for asterisk queue " + asteriskQueue);
		
		//now locate the agent by the queue member
		Agent agent;
		if ((agent = asteriskQueueMemberToAgentMap.get(asteriskQueueMember)) == null)
			throw new AsteriskDriverException("Failed to locate agent for asterisk queue member " + asteriskQueueMember);
		
		//unlink the agent from the asterisk queue member
		asteriskQueueMemberToAgentMap.remove(asteriskQueueMember);
		agentToAsteriskQueueMemberMap.remove(agent);
		
		//last remove the agent from the queue
		logger.debug("Removing agent {} from queue {}", agent, queue);
		
		// The agent is detached from its extension as well, otherwise the extension would keep
		// listing an agent that has left the queue.
		if (agent.getExtension() != null)
			agent.getExtension().removeAgent(agent);
		
		queue.removeAgent(agent);
	}
	
	/**
	 * Called for property changes on a bound Asterisk queue; the property name must equal a
	 * statistic name on the Queue, otherwise an exception is thrown and logged by the listener.
	 */
	private void updateAsteriskQueueStatistic(AsteriskQueue asteriskQueue, String propertyName, Object value) throws AsteriskDriverException {
		
		//find the parent for the asterisk queue
		Queue queue;
		if ((queue = getQueueFromAsteriskQueue(asteriskQueue)) == null)
			throw new AsteriskDriverException("Failed to locate queue for asterisk queue " + asteriskQueue);
		
		//now find the statistic based on the property name
		Statistic statistic;
		if ((statistic = (Statistic) queue.getStatistics().get("name", propertyName)) == null)
			throw new AsteriskDriverException("Failed to get statistic for property " + propertyName);
		
		//determine if we need to udpate the total call statistic
		if (propertyName.equals("abandoned") || propertyName.equals("completed")) {
			IntegerStatistic totalCallStatistic;
			if ((totalCallStatistic = (IntegerStatistic) queue.getStatistics().get("name", "totalCalls")) != null) {
				totalCallStatistic.setValue(asteriskQueue.getAbandoned() + asteriskQueue.getCompleted());
			} else {
				throw new AsteriskDriverException("Failed to locate the totalCalls statistic");
			}
		}
		
		logger.debug("Setting queue statistic {} to {} on queue {}", new Object[] { propertyName, value, asteriskQueue });
		
		//now set the new value
		statistic.setValue(value);
	}
	
	/**
	 * Member properties other than paused and state land here and must match an agent statistic
	 * name, such as penalty, lastCallTime or callsTaken.
	 */
	private void updateAsteriskQueueMemberStatistic(AsteriskQueueMember asteriskQueueMember, String propertyName, Object value) throws AsteriskDriverException {
		
		//first locate the agent
		Agent agent;
		if ((agent = asteriskQueueMemberToAgentMap.get(asteriskQueueMember)) == null)
			throw new AsteriskDriverException("Failed to locate agent for asterisk queue member " + asteriskQueueMember);
		
		//now find the statistic based on the property name
		Statistic statistic;
		if ((statistic = (Statistic) agent.getStatistics().get("name", propertyName)) == null)
			throw new AsteriskDriverException("Failed to get statistic for property " + propertyName);
		
		logger.debug("Setting queue statistic {} to {} on agent {}", new Object[] { propertyName, value, agent });
		
		//now set the new value
		statistic.setValue(value);
	}
	
	private void updateAsteriskQueueMemberPauseState(AsteriskQueueMember asteriskQueueMember, boolean pauseState) throws AsteriskDriverException {
		
		//first locate the agent
		Agent agent;
		if ((agent = asteriskQueueMemberToAgentMap.get(asteriskQueueMember)) == null)
			throw new AsteriskDriverException("Failed to locate agent for asterisk queue member " + asteriskQueueMember);
		
		logger.debug("Updating pause state to {} on agent {}", pauseState, agent);
		agent.setPaused(pauseState);
	}
	
	private void updateAsteriskQueueMemberState(AsteriskQueueMember asteriskQueueMember, AsteriskQueueMember.State state) throws AsteriskDriverException {
		
		//find the agent
		Agent agent;
		if ((agent = asteriskQueueMemberToAgentMap.get(asteriskQueueMember)) == null)
			throw new AsteriskDriverException("Failed to locate agent for asterisk queue member " + asteriskQueueMember);
		
		logger.debug("Updating state to {} on agent {}", state, agent);
		// Same name-matching rule as when the Agent was created: the Asterisk state name must
		// exist in Agent.State.
		agent.setState(Agent.State.valueOf(state.toString()));
	}
	
	/**
	 * Runs when a queue configuration appears. The Queue is added to the PBX model, given its
	 * statistics and linked to the configuration. It is then bound if an Asterisk queue named by
	 * the identifier exists, and the enabled listener is attached last.
	 */
	private void addAsteriskQueueConfiguration(AsteriskQueueConfiguration asteriskQueueConfiguration) throws Exception {
		
		//add the property listeners 
		asteriskQueueConfiguration.addPropertyChangeListener("identifier", asteriskQueueConfigurationIdentifierPropertyListener);
		asteriskQueueConfiguration.addPropertyChangeListener("displayName", asteriskQueueConfigurationNamePropertyListener);
		asteriskQueueConfiguration.addPropertyChangeListener("destinationExtension", asteriskQueueConfigDestExtenPropertyListener);
		
		//create a queue model object based on the configuration 
		Queue queue = new Queue(
			asteriskQueueConfiguration.getDisplayName(), 
			asteriskQueueConfiguration.getIdentifier(), 
			asteriskQueueConfiguration.getId(),
			asteriskQueueConfiguration.getDestinationExtension());
		
		logger.debug("Adding queue for asterisk queue config {}", asteriskQueueConfiguration);
		asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().addQueue(queue);
		
		//now add the default statistics
		queue.addStatistic(new IntegerStatistic(queue, "max", 0));
		queue.addStatistic(new StringStatistic(queue, "strategy", ""));
		queue.addStatistic(new TimeStatistic(queue, "averageHoldTime", 0L));
		queue.addStatistic(new TimeStatistic(queue, "averageTalkTime", 0L));
		queue.addStatistic(new IntegerStatistic(queue, "serviceLevel", 0));
		queue.addStatistic(new DoubleStatistic(queue, "serviceLevelPerf", 0.0));
		queue.addStatistic(new IntegerStatistic(queue, "weight", 0));
		IntegerStatistic totalCalls = new IntegerStatistic(queue, "totalCalls", 0);
		queue.addStatistic(totalCalls);
		// completed and abandoned both hold the same totalCalls statistic object that is refreshed
		// whenever either count changes.
		queue.addStatistic(new PercentageStatistic(queue, "completed", 0, totalCalls, true));
		queue.addStatistic(new PercentageStatistic(queue, "abandoned", 0, totalCalls, true));

		//now create the direct hash link between the configured queue and the aconfingured asterisk queue configuration
		logger.debug("Binding queue {} to asterisk queue config {}", queue, asteriskQueueConfiguration);
		queueToAsteriskQueueConfigurationMap.put(queue, asteriskQueueConfiguration);
		// Filled before binding so that addAsteriskQueue can find this Queue if the Asterisk queue
		// appears later.
		asteriskQueueConfigurationToQueueMap.put(asteriskQueueConfiguration, queue);
		
		//find the asterisk queue and bind it to the queue
		AsteriskQueue asteriskQueue;
		if ((asteriskQueue = asteriskDriver.getAsteriskManager().getAsteriskQueueManager().
				getAsteriskQueues().get("name", asteriskQueueConfiguration.getIdentifier())) != null)  {
			// bindQueue skips a disabled Queue, which is then bound only when its enabled property
			// turns true.
			bindQueue(asteriskQueue, queue);
		}
		
		//add the enabled property listener
		queue.addPropertyChangeListener("enabled", queueEnablePropertyListener);
	}
	
	/**
	 * Tears down in reverse order, and the Queue leaves the PBX model only after unbindQueue has
	 * removed its agents and call segments.
	 */
	private void removeAsteriskQueueConfiguration(AsteriskQueueConfiguration asteriskQueueConfiguration) throws Exception {
		
		//remove the configuration property listeners
		asteriskQueueConfiguration.removePropertyChangeListener("identifier", asteriskQueueConfigurationIdentifierPropertyListener);
		asteriskQueueConfiguration.removePropertyChangeListener("displayName", asteriskQueueConfigurationNamePropertyListener);
		asteriskQueueConfiguration.removePropertyChangeListener("destinationExtension", asteriskQueueConfigDestExtenPropertyListener);
		
		//locate queue by the asterisk configuration
		Queue queue;
		if ((queue = asteriskQueueConfigurationToQueueMap.get(asteriskQueueConfiguration)) == null)
			throw new AsteriskDriverException("Failed to locate queue for asterisk queue configuration " + asteriskQueueConfiguration);
		
		//remove the queue enable property listener
		queue.removePropertyChangeListener("enabled", queueEnablePropertyListener);
		
		//remove the link between the selected asterisk queue configuration and the queue
		logger.debug("UnBinding queue {} from asterisk queue config {}", queue, asteriskQueueConfiguration);
		queueToAsteriskQueueConfigurationMap.remove(queue);
		asteriskQueueConfigurationToQueueMap.remove(asteriskQueueConfiguration);
		
		//locate the asterisk queue associated with the configuration
		AsteriskQueue asteriskQueue;
		// Uses the binding map rather than a name lookup, so whichever Asterisk queue is currently
		// bound is released.
		if ((asteriskQueue = queueToAsteriskQueueMap.get(queue)) != null) {
			unbindQueue(asteriskQueue, queue);
		}
		
		//last remove the queue from the pbx model service
		logger.debug("Removing queue {}", queue);
		asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().removeQueue(queue);
	}
	
	private void updateAsteriskQueueConfigurationDisplayName(AsteriskQueueConfiguration asteriskQueueConfiguration, String newDisplayName) throws Exception {
		
		//locate the queue by the asterisk queue config
		Queue queue;
		if ((queue = asteriskQueueConfigurationToQueueMap.get(asteriskQueueConfiguration)) == null)
			throw new AsteriskDriverException("Failed to locate queue for asterisk queue configuration " + asteriskQueueConfiguration);
		
		logger.debug("Updating the display name to {} on queue {}", newDisplayName, queue);
		queue.setDisplayName(newDisplayName);
	}
	
	/**
	 * Rebinds by unbinding whatever is bound, then looking up the identifier again from the
	 * configuration rather than from newIdentifire; if no Asterisk queue has that name, the Queue
	 * stays unbound until one appears.
	 */
	private void updateAsteriskQueueConfigurationIdentifier(AsteriskQueueConfiguration asteriskQueueConfiguration, String newIdentifire) throws Exception {
		
		Queue queue;
		if ((queue = asteriskQueueConfigurationToQueueMap.get(asteriskQueueConfiguration)) == null)
			throw new AsteriskDriverException("Failed to locate queue for asterisk queue configuration " + asteriskQueueConfiguration);
		
		//remove the link to any existing asterisk queue
		AsteriskQueue oldAsteriskQueue;
		if ((oldAsteriskQueue = queueToAsteriskQueueMap.get(queue)) != null) {
			unbindQueue(oldAsteriskQueue, queue);
		}
		
		//find a new asterisk queue to link to
		AsteriskQueue newAsteriskQueue;
		if ((newAsteriskQueue = asteriskDriver.getAsteriskManager().
				getAsteriskQueueManager().getAsteriskQueues().get("name", asteriskQueueConfiguration.getIdentifier())) != null) {
			bindQueue(newAsteriskQueue, queue);
		} 
	}
	
	private void updateAsteriskQueueConfigurationDestExten(AsteriskQueueConfiguration asteriskQueueConfiguration, String newDestExten) throws AsteriskDriverException {
		
		//find the queue
		Queue queue;
		if ((queue = asteriskQueueConfigurationToQueueMap.get(asteriskQueueConfiguration)) == null)
			throw new AsteriskDriverException("Failed to locate queue for asterisk queue configuration " + asteriskQueueConfiguration);
		
		logger.debug("Updating the dial number to {} on queue {}", newDestExten, queue);
		// The destination extension becomes the Queue's dial string.
		queue.setDialString(newDestExten);
	}
	
	/**
	 * An added or removed extension can change which agents match, so the whole agent-to-extension
	 * mapping is recomputed rather than patched.
	 */
	private void addExtension(Extension extension) throws AsteriskDriverException {
		
		//add an extension number property change listener
		extension.addPropertyChangeListener("extensionNumber", extensionNumberPropertyListener);
		
		//refresh the agent extensions
		refreshAgentExtensions();
	}
	
	private void removeExtension(Extension extension) throws AsteriskDriverException {
		
		//remove the extension number property change listener
		extension.removePropertyChangeListener("extensionNumber", extensionNumberPropertyListener);
		
		//refresh the agent extensions
		refreshAgentExtensions();
	}
	
	/**
	 * Binds the Asterisk queue whose name equals the Queue identifier; if none exists yet,
	 * addAsteriskQueue binds it when it appears.
	 */
	private void enableQueue(Queue enabledQueue) throws AsteriskDriverException {
		
		logger.debug("Enabling queue {}", enabledQueue);
		
		//bind the queue to the asterisk queue
		AsteriskQueue asteriskQueue;
		if ((asteriskQueue = asteriskDriver.getAsteriskManager().getAsteriskQueueManager().
				getAsteriskQueues().get("name", enabledQueue.getIdentifier())) != null) {
			bindQueue(asteriskQueue, enabledQueue);
		}
	}
	
	/**
	 * Unbinding resets the statistics and removes agents and call segments, but the Queue itself
	 * stays in the PBX model.
	 */
	private void disableQueue(Queue disabledQueue) throws AsteriskDriverException {
		
		logger.debug("Disabling queue {}", disabledQueue);
		
		AsteriskQueue asteriskQueue = queueToAsteriskQueueMap.get(disabledQueue);
		if (asteriskQueue != null)
			unbindQueue (asteriskQueue, disabledQueue);		
	}
	
	/**
	 * Returns without binding for a disabled Queue, so all four callers (configuration add,
	 * Asterisk queue arrival, identifier change and enabling) honour the enabled flag in this one
	 * place.
	 */
	private void bindQueue(AsteriskQueue asteriskQueue, Queue disabledQueue) throws AsteriskDriverException  {

		if (!disabledQueue.isEnabled())
			return;
		
		//start listening to the asterisk queue so the queue driver can bind the agents and calls
		asteriskQueue.addCollectionChangeListener("asteriskQueueEntry", asteriskQueueEntryCollectionListener);
		asteriskQueue.addCollectionChangeListener("asteriskQueueMember", asteriskQueueMemberCollectionListener);
		asteriskQueue.addPropertyChangeListener(queuePropertyListener);
		
		//create an a two way direct link between the asterisk queue and the queue
		logger.debug("Binding queue {} to asterisk queue {}", disabledQueue, asteriskQueue);
		asteriskQueueToQueueMap.put(asteriskQueue, disabledQueue);
		// The links must exist before the replay below, because the add methods find the Queue
		// through getQueueFromAsteriskQueue; the statistics are then copied, with totalCalls
		// computed as abandoned plus completed.
		queueToAsteriskQueueMap.put(disabledQueue, asteriskQueue);
		
		//update the statistics on the queue
		((IntegerStatistic) disabledQueue.getStatistics().get("name", "max")).setValue(asteriskQueue.getMax());
		((StringStatistic) disabledQueue.getStatistics().get("name", "strategy")).setValue(asteriskQueue.getStrategy());
		((TimeStatistic) disabledQueue.getStatistics().get("name", "averageHoldTime")).setValue(asteriskQueue.getAverageHoldTime());
		((TimeStatistic) disabledQueue.getStatistics().get("name", "averageTalkTime")).setValue(asteriskQueue.getAverageTalkTime());
		((IntegerStatistic) disabledQueue.getStatistics().get("name", "serviceLevel")).setValue(asteriskQueue.getServiceLevel());
		((DoubleStatistic) disabledQueue.getStatistics().get("name", "serviceLevelPerf")).setValue(asteriskQueue.getServiceLevelPerf());
		((IntegerStatistic) disabledQueue.getStatistics().get("name", "weight")).setValue(asteriskQueue.getWeight());
		((IntegerStatistic) disabledQueue.getStatistics().get("name", "totalCalls")).setValue(asteriskQueue.getAbandoned() + asteriskQueue.getCompleted());
		((PercentageStatistic) disabledQueue.getStatistics().get("name", "completed")).setValue(asteriskQueue.getCompleted());
		((PercentageStatistic) disabledQueue.getStatistics().get("name", "abandoned")).setValue(asteriskQueue.getAbandoned());
		
		//now move over any waiting callers
		for (AsteriskQueueEntry asteriskQueueEntry: asteriskQueue.getAsteriskQueueEntrys().values()) {
			// Entries already in the Asterisk queue are replayed here, because the new collection
			// listener only reports later changes.
			try {
				addAsteriskQueueEntryToAsteriskQueue(asteriskQueue, asteriskQueueEntry);
			} catch (AsteriskDriverException e) {
				// A failing entry is logged and skipped, so the remaining callers are still
				// attached.
				logger.error("Failed to add asterisk queue entry", e);
			}
		}
		
		//now move over any queue agents
		for (AsteriskQueueMember asteriskQueueMember: asteriskQueue.getAsteriskQueueMembers().values()) {
			// A member failure is not caught here and propagates to the caller of bindQueue.
			addAsteriskQueueMemberToAsteriskQueue(asteriskQueue, asteriskQueueMember);
		}
	}
	
	/**
	 * Reverse of bindQueue. Listeners are removed first, statistics return to the defaults set in
	 * addAsteriskQueueConfiguration, then entries and members are removed. The links go last
	 * because the remove methods still need getQueueFromAsteriskQueue.
	 */
	private void unbindQueue(AsteriskQueue asteriskQueue, Queue disabledQueue) throws AsteriskDriverException {
		
		//stop listening to the asterisk queue
		asteriskQueue.removeCollectionChangeListener("asteriskQueueEntry", asteriskQueueEntryCollectionListener);
		asteriskQueue.removeCollectionChangeListener("asteriskQueueMember", asteriskQueueMemberCollectionListener);
		asteriskQueue.removePropertyChangeListener(queuePropertyListener);
		
		//reset the disabled queue statistics
		((IntegerStatistic) disabledQueue.getStatistics().get("name", "max")).setValue(0);
		((StringStatistic) disabledQueue.getStatistics().get("name", "strategy")).setValue("");
		((TimeStatistic) disabledQueue.getStatistics().get("name", "averageHoldTime")).setValue(0L);
		((TimeStatistic) disabledQueue.getStatistics().get("name", "averageTalkTime")).setValue(0L);
		((IntegerStatistic) disabledQueue.getStatistics().get("name", "serviceLevel")).setValue(0);
		((DoubleStatistic) disabledQueue.getStatistics().get("name", "serviceLevelPerf")).setValue(0.0);
		((IntegerStatistic) disabledQueue.getStatistics().get("name", "weight")).setValue(0);
		((IntegerStatistic) disabledQueue.getStatistics().get("name", "totalCalls")).setValue(0);
		((PercentageStatistic) disabledQueue.getStatistics().get("name", "completed")).setValue(0);
		((PercentageStatistic) disabledQueue.getStatistics().get("name", "abandoned")).setValue(0);
		
		//remove call segments associated with the queue
		for (AsteriskQueueEntry asteriskQueueEntry: asteriskQueue.getAsteriskQueueEntrys().values()) {
			ChannelStreamResolver channelStreamResolver;
			// A still-resolving LOCAL entry has only a resolver and no call segment, so its
			// resolver is destroyed here and the check below skips it.
			if ((channelStreamResolver = asteriskQueueEntryStreamResolvers.remove(asteriskQueueEntry)) != null) {
				channelStreamResolver.destroy();
			}
			if (asteriskQueueEntryToCallSegmentMap.containsKey(asteriskQueueEntry))
				removeAsteriskQueueEntryFromAsteriskQueue(asteriskQueue, asteriskQueueEntry);
		}
		
		//now remove the agents associated with the queue
		for (AsteriskQueueMember asteriskQueueMember: asteriskQueue.getAsteriskQueueMembers().values()) {
			removeAsteriskQueueMemberFromAsteriskQueue(asteriskQueue, asteriskQueueMember);
		}
		
		//destroy the link between the queue and the asterisk queue
		logger.debug("UnBinding queue {} from asterisk queue {}", disabledQueue, asteriskQueue);
		asteriskQueueToQueueMap.remove(asteriskQueue);
		queueToAsteriskQueueMap.remove(disabledQueue);
	}
	
	/**
	 * Example: callers that entered at times 100, 200 and 300 hold positions 1, 2 and 3; when the
	 * 200 caller leaves, the others become 1 and 2.
	 */
	private void rePositionQueueCallSegments(Queue queue) {
		
		//now change the position for each call now on the queue for example if 
		//((were queueing 3 calls and call 2 is connecting) then call 3's possition is
		//now 2
		
		//get a list of all the queue call segment for the queue, sort them by join time (time entered the queue)
		List<CallSegment> callSegmentSort = new ArrayList<CallSegment>(queue.getCallSegments().values());
		// Sorting a new list leaves the queue's own collection order untouched.
		Collections.sort(callSegmentSort, new QueueCallSegmentComparator());
		
		// Positions are recomputed from scratch rather than decremented, so they stay 1..n with no
		// gaps even after several callers leave.
		int i = 1;
		for (CallSegment callSegmentSorted: callSegmentSort) {
			QueueCallSegment queueCallSegment = (QueueCallSegment) callSegmentSorted.getExtendedCallSegment();
			queueCallSegment.setPosition(i);
			i++;
		}
	}
	
	/**
	 * Visits every agent of every Queue in the PBX model and reconciles its extension with the one
	 * found now: it is moved if different, attached if newly found and detached if none is found.
	 * An agent with no member in agentToAsteriskQueueMemberMap throws and ends the pass for all
	 * remaining agents.
	 */
	private void refreshAgentExtensions() throws AsteriskDriverException {
		
		logger.debug("Refreshing agent extensions");
		
		Extension extension;
	
		//loop over all agents in each queue and find their extension
		for (Queue queue: asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().
				getQueues().values()) {
			
			for (Agent agent: queue.getAgents().values()) {
				
				//find the queue member
				AsteriskQueueMember asteriskQueueMember;
				if ((asteriskQueueMember = agentToAsteriskQueueMemberMap.get(agent)) == null) {
					throw new AsteriskDriverException("Failed to locate asterisk queue member for agent " + agent);
				}
				
				//find the extension (if at all) for the queue member
				if ((extension = getExtensionForAsteriskQueueMember(asteriskQueueMember)) != null) {
					// The equality check avoids a needless remove and re-add on the same
					// extension.
					if (agent.getExtension() == null || !agent.getExtension().equals(extension)) {
						logger.debug("Setting extension {} on agent {}", extension, agent);
						// The old extension is cleared first, so the agent is never listed under
						// two extensions.
						if (agent.getExtension() != null)
							agent.getExtension().removeAgent(agent);
						agent.setExtension(extension);
						extension.addAgent(agent);
					}
				} else if (extension == null && agent.getExtension() != null) {
					logger.debug("Unsetting extension from agent {}", agent);
					agent.getExtension().removeAgent(agent);
					agent.setExtension(null);
				}
			}
		}
	}
	
	/**
	 * First tries a device whose name equals the member location and that has an extension;
	 * failing that, parses the location as a LOCAL channel string.
	 */
	private Extension getExtensionForAsteriskQueueMember(AsteriskQueueMember asteriskQueueMember) {
		
		//determine if the asterisk queue member location is a device
		Device device;
		if ((device = asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().
				getDevices().get("name", asteriskQueueMember.getLocation())) != null && device.getExtension() != null)
			return device.getExtension();
		
		//the agent is logged into one of the local channels
		//the format is:
		//LOCAL/4400@from-queue/n
		//LOCAL/4401@ext-local/n
		return getLocalLocationExtension(asteriskQueueMember.getLocation());
	}
	
	private Extension getLocalLocationExtension(String localLocation) {
		
		// Accepts only the Local or LOCAL prefix; for "LOCAL/4401@ext-local/n" group 1 is "4401",
		// and because the group is greedy, a location with two @ signs keeps everything before the
		// last one.
		Pattern pattern = Pattern.compile("^(?:Local|LOCAL)\\/(.+)@.+$");
		Matcher matcher = pattern.matcher(localLocation);
		
		// A location that is neither a known device nor a LOCAL channel gives null, so the caller
		// leaves the agent without an extension.
		if (!matcher.find ())
			return null;
		
		if (matcher.group(1) == null)
			return null;
		
		//find the extension by the number
		return asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().
			getExtensions().get("extensionNumber", matcher.group(1));
	}
	
	/* Collection listeners */
	
	private class AsteriskQueueManagerCollectionListener implements CollectionChangeListener {

		/**
		 * Handles Asterisk queues arriving and leaving, where event.getValue is the AsteriskQueue
		 * itself; exceptions of any type are caught and logged here.
		 */
		public void collectionChange(CollectionChangeEvent event) {
			switch (event.getType()) {
			case ADD:
				try {
					addAsteriskQueue((AsteriskQueue) event.getValue());
				} catch (Exception e) {
					logger.error("Failed to add asterisk queue", e);
				}
				break;
			case REMOVE:
				try {
					removeAsteriskQueue((AsteriskQueue) event.getValue());
				} catch (Exception e) {
					logger.error("Failed to remove asterisk queue", e);
				}
			default:
				break;
			}
		}	
	}
	
	private class AsteriskQueueEntryCollectionListener implements CollectionChangeListener {

		/**
		 * Registered on each bound AsteriskQueue in bindQueue, so the event source is that queue
		 * and the value is the entry.
		 */
		public void collectionChange(CollectionChangeEvent event) {
			switch (event.getType()) {
			case ADD:
				try {
					addAsteriskQueueEntryToAsteriskQueue((AsteriskQueue) event.getSource(), (AsteriskQueueEntry) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add asterisk queue entry", e);
				}
				break;
			case REMOVE:
				try {
					removeAsteriskQueueEntryFromAsteriskQueue((AsteriskQueue) event.getSource(), (AsteriskQueueEntry) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove asterisk queue entry", e);
				}
				break;
			default:
				break;
			}
		}	
	}
	
	private class AsteriskQueueMemberCollectionListener implements CollectionChangeListener {

		/**
		 * Registered on each bound AsteriskQueue in bindQueue, so the event source is that queue
		 * and the value is the member.
		 */
		public void collectionChange(CollectionChangeEvent event) {
			switch (event.getType()) {
			case ADD:
				try {
					addAsteriskQueueMemberToAsteriskQueue((AsteriskQueue) event.getSource(), (AsteriskQueueMember) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add asterisk queue member", e);
				} 
				break;
			case REMOVE:
				try {
					removeAsteriskQueueMemberFromAsteriskQueue((AsteriskQueue) event.getSource(), (AsteriskQueueMember) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove asterisk queue member", e);
				}
				break;
			default:	
				break;
			}
		}	
	}
	
	/* Property listeners */
	
	private class QueuePropertyListener implements PropertyChangeListener {
		/**
		 * Registered without a property name, so it receives every property change of a bound
		 * AsteriskQueue; names with no matching statistic are logged as errors.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			try {
				updateAsteriskQueueStatistic((AsteriskQueue) event.getSource(), event.getPropertyName(), event.getNewValue());
			} catch (AsteriskDriverException e) {
				logger.error("Failed to set new property value on queue", e);
			}
		}
	}
	
	private class QueueMemberPropertyListener implements PropertyChangeListener {
		/**
		 * paused and state map onto Agent fields; every other property name is treated as an agent
		 * statistic name.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			try {
				if (event.getPropertyName().equals("paused"))
					updateAsteriskQueueMemberPauseState((AsteriskQueueMember) event.getSource(), (Boolean) event.getNewValue());
				else if (event.getPropertyName().equals("state"))
					updateAsteriskQueueMemberState((AsteriskQueueMember) event.getSource(), (AsteriskQueueMember.State) event.getNewValue());
				else
					updateAsteriskQueueMemberStatistic((AsteriskQueueMember) event.getSource(), event.getPropertyName(), event.getNewValue());
			} catch (AsteriskDriverException e) {
				logger.error("Failed to set new property value on queue member", e);
			}
		}
	}
	
	/*Asterisk Queue Configuration Collection Listener*/
	private class AsteriskQueueConfigurationCollectionListener implements CollectionChangeListener {

		/**
		 * Configurations come from the configuration model's "queue" collection; any exception
		 * from add or remove, checked or unchecked, is logged.
		 */
		public void collectionChange(CollectionChangeEvent event) {
			switch (event.getType()) {
			case ADD:
				try {
					addAsteriskQueueConfiguration((AsteriskQueueConfiguration) event.getValue());
				} catch (Exception e) {
					logger.error("Failed to add parked call to asterisk queue configuration", e);
				}
				break;
			case REMOVE:
				try {
					removeAsteriskQueueConfiguration((AsteriskQueueConfiguration) event.getValue());
				} catch (Exception e) {
					logger.error("Failed to remove parked call to asterisk queue configuration", e);
				}
			default:
				break;
			}
		}	
	}
	
	/*Asterisk Queue Configuration Display Name Listener*/
	private class AsteriskQueueConfigurationNamePropertyListener implements PropertyChangeListener {
		/**
		 * Registered only for "displayName", so the new value is the display name string.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			try {
				updateAsteriskQueueConfigurationDisplayName((AsteriskQueueConfiguration) event.getSource(), (String) event.getNewValue());
			} catch (Exception e) {
				logger.error("Failed to update asterisk Queue configuration display name", e);
			}
		}
	}
	
	/*Asterisk Queue Configuration Identifier Listener*/
	private class AsteriskQueueConfigurationIdentifierPropertyListener implements PropertyChangeListener {

		/**
		 * Registered only for "identifier"; the update rereads the identifier from the
		 * configuration itself.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			try {
				updateAsteriskQueueConfigurationIdentifier((AsteriskQueueConfiguration) event.getSource(), (String) event.getNewValue());
			} catch (Exception e) {
				logger.error("Failed to update asterisk Queue configuration identifier", e);
			}
		}
	}
	
	/*Asterisk Queue Configuration Destination Extension Listener*/
	private class AsteriskQueueConfigDestExtenPropertyListener implements PropertyChangeListener {
		/**
		 * Registered only for "destinationExtension", whose new value becomes the Queue dial
		 * string.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			try {
				updateAsteriskQueueConfigurationDestExten((AsteriskQueueConfiguration) event.getSource(), (String) event.getNewValue());
			} catch (Exception e) {
				logger.error("Failed to update asterisk queue configuration destination extension", e);
			}
		}	
	}
	
	/* Queue Enable Property Change Listener */
	private class QueueEnablePropertyListener implements PropertyChangeListener {

		/**
		 * Registered only for a Queue's "enabled" property: true binds the Queue to its Asterisk
		 * queue, and false unbinds it and resets its statistics.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				if ((Boolean) evt.getNewValue())
					enableQueue((Queue) evt.getSource());
				else
					disableQueue((Queue) evt.getSource());
					
			} catch (AsteriskDriverException e) {
				logger.error("Failed to toggle queue enabled", e);
			}
		}
	}
	
	/* Extension Collection Listener */
	private class ExtensionCollectionListener implements CollectionChangeListener {

		/**
		 * Event types other than ADD and REMOVE match no case and are ignored.
		 */
		public void collectionChange(CollectionChangeEvent event) {
			
			switch (event.getType()) {
			
			case ADD:
				try {
					addExtension ((Extension) event.getValue());
				} catch (Exception e) {
					logger.error("Failed to refresh agent extensions", e);
				}
				break;
			case REMOVE:
				try {
					removeExtension ((Extension) event.getValue());
				} catch (Exception e) {
					logger.error("Failed to refresh agent extensions", e);
				}
				break;
			}
		}
	}
	
	/* Extension Number Property Listener */
	private class ExensionNumberPropertyListener implements PropertyChangeListener {
		
		/**
		 * A change to any extension number may alter which agent locations match, so the whole
		 * mapping is refreshed and the event contents are not used.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				refreshAgentExtensions();
			} catch (AsteriskDriverException e) {
				logger.error("Failed to refresh agent extensions", e);
			}
			
		}
	}
	
	/**
	 * Carries the queue and entry across the resolve, so the entry can be attached once the
	 * resolver reports a channel.
	 */
	private class QueueEntryStreamResolveListener implements IChannelStreamResloveListener {

		private final AsteriskQueue asteriskQueue;
		private final AsteriskQueueEntry asteriskQueueEntry;
		
		public QueueEntryStreamResolveListener(AsteriskQueue asteriskQueue, AsteriskQueueEntry asteriskQueueEntry) {
			this.asteriskQueue = asteriskQueue;
			this.asteriskQueueEntry = asteriskQueueEntry;
		}
		
		/**
		 * The resolved channel, not the entry's LOCAL channel, is used to find the CallSegment.
		 */
		public void streamResolved(ChannelStreamResolver channelStreamResolver, AsteriskChannel asteriskChannel) {
			try {
				doAddAsteriskQueueEntryToAsteriskQueue(asteriskQueue, asteriskQueueEntry, asteriskChannel);
			} catch (AsteriskDriverException e) {
				logger.error("Failed to add asterisk queue entry to queue", e);
			}
		}
		
	}
}
