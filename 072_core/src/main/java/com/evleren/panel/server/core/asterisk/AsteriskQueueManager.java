package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskQueue;
import com.evleren.panel.lib.asterisk.model.AsteriskQueueEntry;
import com.evleren.panel.lib.asterisk.model.AsteriskQueueMember;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import org.asteriskjava.manager.event.AgentCompleteEvent;
import org.asteriskjava.manager.event.AgentConnectEvent;
import org.asteriskjava.manager.event.AttendedTransferEvent;
import org.asteriskjava.manager.event.JoinEvent;
import org.asteriskjava.manager.event.LeaveEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.QueueCallerAbandonEvent;
import org.asteriskjava.manager.event.QueueCallerJoinEvent;
import org.asteriskjava.manager.event.QueueCallerLeaveEvent;
import org.asteriskjava.manager.event.QueueEntryEvent;
import org.asteriskjava.manager.event.QueueMemberAddedEvent;
import org.asteriskjava.manager.event.QueueMemberEvent;
import org.asteriskjava.manager.event.QueueMemberPausedEvent;
import org.asteriskjava.manager.event.QueueMemberPenaltyEvent;
import org.asteriskjava.manager.event.QueueMemberRemovedEvent;
import org.asteriskjava.manager.event.QueueMemberStatusEvent;
import org.asteriskjava.manager.event.QueueParamsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the queue, queue entry and queue member model in step with manager events from one or more
 * asterisk servers. Queue additions and removals fire collection change events under the property
 * name "asteriskQueue".
 */
public class AsteriskQueueManager extends ModelObject
{
	/**
	 * UID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(AsteriskQueueManager.class);

	private final AsteriskManager asteriskManager;
	private final AsteriskQueueStatusRequestManager asteriskQueueStatusRequestManager;

	/**
	 * Holds all known asterisk queues.
	 */
	private final BaseIndexedCollection<AsteriskQueue> asteriskQueues;

	public AsteriskQueueManager(AsteriskManager asteriskManager)
	{
		this.asteriskManager = asteriskManager;
		// Passing this before asteriskQueues is assigned is harmless because the request manager
		// constructor only stores the reference. Its calls back into this class run later on the
		// task executor.
		this.asteriskQueueStatusRequestManager = new AsteriskQueueStatusRequestManager(this);
		this.asteriskQueues = new BaseIndexedCollection<AsteriskQueue>(AsteriskQueue.class);
	}

	public AsteriskManager getAsteriskManager()
	{
		return this.asteriskManager;
	}

	/**
	 * Adds an asterisk queue to the asterisk queue list.
	 * 
	 * @param asteriskQueue
	 *            the queue to add.
	 */
	private void addAsteriskQueue(AsteriskQueue asteriskQueue)
	{
		logger.debug("Adding asterisk queue {}", asteriskQueue);
		this.asteriskQueues.add(asteriskQueue);
		this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "asteriskQueue", asteriskQueue);
	}

	/**
	 * Removes an asterisk queue from the asterisk queue list.
	 * 
	 * @param asteriskQueue
	 *            the queue to remove.
	 */
	public void removeAsteriskQueue(AsteriskQueue asteriskQueue)
	{
		logger.debug("Removing asterisk queue {}", asteriskQueue);

		this.asteriskQueues.remove(asteriskQueue);
		this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "asteriskQueue", asteriskQueue);
	}

	/**
	 * Adds a asterisk channel through it's id to an asterisk queue list.
	 * 
	 * @param queue
	 *            the queue this channel should be added.
	 * @param channelId
	 *            the unique channel id of the asterisk channel.
	 * @param entryTime
	 *            the time this channel entered the queue.
	 * @throws IllegalStateException
	 *             if the queue cannot be found in the queue list.
	 * @throws IllegalStateException
	 *             if the channelId cannot be found in the channel list.
	 */
	private void addChannelToQueue(String queue, String channelId, long entryTime)
	{
		AsteriskQueue asteriskQueue = this.asteriskQueues.get("name", queue);

		if (asteriskQueue == null)
		{
			throw new IllegalStateException("Failed to locate queue " + queue);
		}

		AsteriskChannel asteriskChannel = this.asteriskManager.getAsteriskChannelManager().getAsteriskChannels().get("channelId", channelId);

		if (asteriskChannel == null)
		{
			throw new IllegalStateException("Failed to locate channel " + channelId);
		}

		// A channel has at most one entry per queue. A repeated join or QueueEntryEvent for the
		// same channel is a no-op and keeps the original entry time.
		if (asteriskQueue.getAsteriskQueueEntrys().containsIndex("asteriskChannel", asteriskChannel))
		{
			return;
		}

		AsteriskQueueEntry entry = new AsteriskQueueEntry(asteriskChannel.getAsteriskServerHashId(), asteriskQueue, asteriskChannel, entryTime);

		logger.debug("Adding queue entry {} to queue {}", entry, asteriskQueue);

		// The channel's container is set before the entry is added. Removal clears it before the
		// entry is removed, which is the mirror order.
		asteriskChannel.setContainer(asteriskQueue);
		asteriskQueue.addAsteriskQueueEntry(entry);
	}

	/**
	 * Removes a asterisk channel through it's id from an asterisk queue list.
	 * 
	 * @param queue
	 *            the queue this channel should be removed.
	 * @param channelId
	 *            the unique channel id of the asterisk channel.
	 * @throws IllegalStateException
	 *             if the queue cannot be found in the queue list.
	 * @throws IllegalStateException
	 *             if the channelId cannot be found in the channel list.
	 */
	private void removeChannelFromQueue(String queue, String channelId)
	{
		AsteriskQueue asteriskQueue = this.asteriskQueues.get("name", queue);

		if (asteriskQueue == null)
		{
			throw new IllegalStateException("Failed to locate queue " + queue);
		}

		AsteriskChannel asteriskChannel = this.asteriskManager.getAsteriskChannelManager().getAsteriskChannels().get("channelId", channelId);

		if (asteriskChannel == null)
		{
			throw new IllegalStateException("Failed to locate channel " + channelId);
		}

		AsteriskQueueEntry asteriskQueueEntry = asteriskQueue.getAsteriskQueueEntrys().get("asteriskChannel", asteriskChannel);

		// A channel that is known but not queued here is ignored, and no status request is issued
		// for it.
		if (asteriskQueueEntry == null)
		{
			return;
		}

		logger.debug("Removing queue entry {} from queue {}", asteriskQueueEntry, asteriskQueue);

		asteriskChannel.setContainer(null);
		asteriskQueue.removeAsteriskQueueEntry(asteriskQueueEntry);

		// request a queue status update so the queue and member states are
		// refreshed after the channel left the queue.
		this.asteriskQueueStatusRequestManager.queueStatusRequest(asteriskChannel.getAsteriskServerHashId(), queue);
	}

	/**
	 * Removes all queues belonging to the given asterisk server.
	 */
	public synchronized void cleanAsteriskConnectionState(String asteriskServerHash)
	{
		// Each removed queue fires its own REMOVE event. Queues of other servers are left
		// untouched.
		for (AsteriskQueue asteriskQueue : this.asteriskQueues.getAll("asteriskServerHashId", asteriskServerHash))
		{
			this.removeAsteriskQueue(asteriskQueue);
		}
	}

	public IndexedCollection<AsteriskQueue> getAsteriskQueues()
	{
		return this.asteriskQueues;
	}

	/**
	 * Synchronized so that events from the server connection and replayed status replies from the
	 * request manager's executor thread never change the model at the same time. The instanceof
	 * chain takes the first match, so any type that extends another must be tested before it.
	 * QueueParamsEvent, QueueMemberEvent and QueueEntryEvent are checked last. Other event types
	 * are ignored. An IllegalStateException from a handler propagates to the caller.
	 */
	public synchronized void routeEvent(String asteriskServerHash, ManagerEvent event)
	{
		if (event instanceof QueueMemberAddedEvent)
		{
			handleEvent(asteriskServerHash, (QueueMemberAddedEvent) event);
		}
		else if (event instanceof QueueMemberRemovedEvent)
		{
			handleEvent(asteriskServerHash, (QueueMemberRemovedEvent) event);
		}
		else if (event instanceof JoinEvent)
		{
			handleEvent(asteriskServerHash, (JoinEvent) event);
		}
		else if (event instanceof LeaveEvent)
		{
			handleEvent(asteriskServerHash, (LeaveEvent) event);
		}
		else if (event instanceof QueueCallerJoinEvent)
		{
			handleEvent(asteriskServerHash, (QueueCallerJoinEvent) event);
		}
		else if (event instanceof QueueCallerLeaveEvent)
		{
			handleEvent(asteriskServerHash, (QueueCallerLeaveEvent) event);
		}
		else if (event instanceof AttendedTransferEvent)
		{
			handleEvent(asteriskServerHash, (AttendedTransferEvent) event);
		}
		else if (event instanceof QueueMemberPausedEvent)
		{
			handleEvent(asteriskServerHash, (QueueMemberPausedEvent) event);
		}
		else if (event instanceof QueueMemberPenaltyEvent)
		{
			handleEvent(asteriskServerHash, (QueueMemberPenaltyEvent) event);
		}
		else if (event instanceof QueueMemberStatusEvent)
		{
			handleEvent(asteriskServerHash, (QueueMemberStatusEvent) event);
		}
		else if (event instanceof QueueCallerAbandonEvent)
		{
			handleEvent(asteriskServerHash, (QueueCallerAbandonEvent) event);
		}
		else if (event instanceof AgentCompleteEvent)
		{
			handleEvent(asteriskServerHash, (AgentCompleteEvent) event);
		}
		else if (event instanceof AgentConnectEvent)
		{
			handleEvent(asteriskServerHash, (AgentConnectEvent) event);
		}
		else if (event instanceof QueueParamsEvent)
		{
			handleEvent(asteriskServerHash, (QueueParamsEvent) event);
		}
		else if (event instanceof QueueMemberEvent)
		{
			handleEvent(asteriskServerHash, (QueueMemberEvent) event);
		}
		else if (event instanceof QueueEntryEvent)
		{
			handleEvent(asteriskServerHash, (QueueEntryEvent) event);
		}
	}

	// QueueParamsEvent

	/**
	 * Receives new QueueParamsEvent and uses the information (queue name) to
	 * find the corresponding queue. If the queue isn't found in the queue list
	 * a new queue is created and added to the queue list.
	 * 
	 * If a queue is found by it's name attribute, its statistics are updated
	 * with the values of the event.
	 * 
	 * @param event
	 *            the QueueParamsEvent to receive.
	 */
	private void handleEvent(String asteriskServerHash, QueueParamsEvent event)
	{
		logger.debug("Handling QueueParamsEvent {}", event);

		// An existing queue is matched by name alone. Its server hash is kept as it was when the
		// queue was first created.
		AsteriskQueue queue = this.asteriskQueues.get("name", event.getQueue());

		if (queue == null)
		{
			// The first params event for a name creates the queue, so member and entry events for
			// it only succeed after this.
			queue = new AsteriskQueue(asteriskServerHash, event.getQueue(), event.getMax(), event.getStrategy(), event.getHoldTime(), event.getTalkTime(), event.getCompleted(), event.getAbandoned(), event.getServiceLevel(), event
					.getServiceLevelPerf(), event.getWeight());
			this.addAsteriskQueue(queue);
		}
		else
		{
			logger.debug("Updating statistics on asterisk queue {}", queue);
			queue.setAbandoned(event.getAbandoned());
			queue.setAverageHoldTime(event.getHoldTime());
			queue.setAverageTalkTime(event.getTalkTime());
			queue.setCompleted(event.getCompleted());
			queue.setMax(event.getMax());
			queue.setServiceLevel(event.getServiceLevel());
			queue.setServiceLevelPerf(event.getServiceLevelPerf());
			queue.setStrategy(event.getStrategy());
			queue.setWeight(event.getWeight());
		}
	}

	// QueueMemberEvent

	/**
	 * Receives new QueueMemberEvent and uses the information (queue from which
	 * this queue member was added from) to find the corresponding queue. If the
	 * queue isn't found in the queue list, an Exception is thrown.
	 * 
	 * If the queue member isn't found in the queue by it's location, a new
	 * queue member is created from the event values and added to the queue.
	 * 
	 * Otherwise the statistics of the existing queue member are updated with
	 * the values of the event.
	 * 
	 * @param event
	 *            the QueueMemberEvent to receive.
	 */
	private void handleEvent(String asteriskServerHash, QueueMemberEvent event)
	{
		logger.debug("Handling QueueMemberEvent {}", event);

		AsteriskQueue queue = this.asteriskQueues.get("name", event.getQueue());

		if (queue == null)
		{
			throw new IllegalStateException("Failed to locate queue " + event.getQueue());
		}

		// Within a queue, a member is identified by its location.
		AsteriskQueueMember member = queue.getAsteriskQueueMembers().get("location", event.getLocation());

		if (member == null)
		{
			// lastCall arrives in seconds and is stored in milliseconds. The 1000L makes the
			// product a long: 2,000,000,000 s times 1000 would overflow an int (max
			// 2,147,483,647). Paused and membership are set only at creation.
			member = new AsteriskQueueMember(asteriskServerHash, queue, AsteriskQueueMember.translateState(event.getStatus()), event.getLocation(), event.getName(), event.getPenalty(), event.getCallsTaken(), event.getLastCall() * 1000L,
					event.getPaused(), event.getMembership().equals("dynamic"));

			logger.debug("Adding queue member {} to queue {}", member, queue);

			queue.addAsteriskQueueMember(member);
		}
		else
		{
			logger.debug("Updating statistics on queue member {}", member);
			member.setCallsTaken(event.getCallsTaken());
			member.setLastCallTime(event.getLastCall() * 1000L);
			member.setName(event.getName());
			member.setPenalty(event.getPenalty());
			member.setState(AsteriskQueueMember.translateState(event.getStatus()));
		}
	}

	// QueueEntryEvent

	/**
	 * Receives new QueueEntryEvent and adds the correct channel to the correct
	 * queue through the uniqueId attribute and th queue attribute. The entry
	 * time is derived from the wait time of the event.
	 * 
	 * @param event
	 *            the QueueEntryEvent to receive.
	 */
	private void handleEvent(String asteriskServerHash, QueueEntryEvent event)
	{
		logger.debug("Handling QueueEntryEvent {}", event);

		// wait is in seconds, so a caller waiting 30 s gets an entry time of now minus 30,000 ms.
		long entryTime = System.currentTimeMillis() - (event.getWait() * 1000L);
		this.addChannelToQueue(event.getQueue(), event.getUniqueId(), entryTime);
	}

	// QueueMemberAddedEvent

	private void handleEvent(String asteriskServerHash, QueueMemberAddedEvent event)
	{
		logger.debug("Handling QueueMemberAddedEvent {}", event);

		AsteriskQueue queue = this.asteriskQueues.get("name", event.getQueue());

		if (queue == null)
		{
			throw new IllegalStateException("Failed to location queue " + event.getQueue());
		}

		// member already known at this location
		if (queue.getAsteriskQueueMembers().containsIndex("location", event.getLocation()))
		{
			return;
		}

		// This event type carries the name as getMemberName, not getName.
		AsteriskQueueMember member = new AsteriskQueueMember(asteriskServerHash, queue, AsteriskQueueMember.translateState(event.getStatus()), event.getLocation(), event.getMemberName(), event.getPenalty(), event.getCallsTaken(), event
				.getLastCall() * 1000L, event.getPaused(), event.getMembership().equals("dynamic"));

		logger.debug("Adding queue member {} to queue {}", member, queue);
		queue.addAsteriskQueueMember(member);
	}

	// QueueMemberRemovedEvent

	private void handleEvent(String asteriskServerHash, QueueMemberRemovedEvent event)
	{
		logger.debug("Handling QueueMemberRemovedEvent {}", event);

		AsteriskQueue queue = this.asteriskQueues.get("name", event.getQueue());

		if (queue == null)
		{
			throw new IllegalStateException("Failed to location queue " + event.getQueue());
		}

		AsteriskQueueMember member = queue.getAsteriskQueueMembers().get("location", event.getLocation());

		// Removing an unknown member is silently ignored, unlike the pause, penalty and status
		// handlers, which throw.
		if (member == null)
		{
			return;
		}

		logger.debug("Removing queue member {} from queue {}", member, queue);
		queue.removeAsteriskQueueMember(member);
	}

	// JoinEvent

	private void handleEvent(String asteriskServerHash, JoinEvent event)
	{
		logger.debug("Handling JoinEvent {}", event);
		// The join time is taken as now because no wait time is used here.
		this.addChannelToQueue(event.getQueue(), event.getUniqueId(), System.currentTimeMillis());
	}

	// LeaveEvent

	private void handleEvent(String asteriskServerHash, LeaveEvent event)
	{
		logger.debug("Handling LeaveEvent {}", event);
		this.removeChannelFromQueue(event.getQueue(), event.getUniqueId());
	}

	// QueueCallerJoinEvent

	private void handleEvent(String asteriskServerHash, QueueCallerJoinEvent event)
	{
		logger.debug("Handling QueueCallerJoinEvent {}", event);
		this.addChannelToQueue(event.getQueue(), event.getUniqueId(), System.currentTimeMillis());
	}

	// QueueCallerLeaveEvent

	private void handleEvent(String asteriskServerHash, QueueCallerLeaveEvent event)
	{
		logger.debug("Handling QueueCallerLeaveEvent {}", event);
		this.removeChannelFromQueue(event.getQueue(), event.getUniqueId());
	}

	// AttendedTransferEvent

	private void handleEvent(String asteriskServerHash, AttendedTransferEvent event)
	{
		logger.debug("Handling AttendedTransferEvent: {}", event);

		// Only attended transfers whose destination application is Queue change queue entries. The
		// second transferer's extension is used as the queue name.
		if ("Queue".equals(event.getDestApp()))
		{
			String queue = event.getSecondTransfererExten();
			String originChannelId = event.getSecondTransfererUniqueid();
			String transfereeChannelId = event.getTransfereeUniqueid();

			logger.debug("Handling AttendedTransferEvent to Queue: {}. Removing Channel Id: {}. Adding Channel Id: {}.", new Object[] { queue, originChannelId, transfereeChannelId });

			// Removing first hands the queue slot from the second transferer's channel to the
			// transferee. If the queue or channel is unknown, the exception also skips the add.
			this.removeChannelFromQueue(queue, originChannelId);
			this.addChannelToQueue(queue, transfereeChannelId, System.currentTimeMillis());
		}
	}

	// QueueMemberPausedEvent

	private void handleEvent(String asteriskServerHash, QueueMemberPausedEvent event)
	{
		logger.debug("Handling QueueMemberPausedEvent {}", event);
		// getQueueMember throws for an unknown queue or member, so the event fails in routeEvent
		// instead of being ignored.
		AsteriskQueueMember member = this.getQueueMember(event.getQueue(), event.getLocation());

		logger.debug("Setting pause state on queue member {} to {}", member, event.getPaused());

		member.setPaused(event.getPaused());
	}

	// QueueMemberPenaltyEvent

	private void handleEvent(String asteriskServerHash, QueueMemberPenaltyEvent event)
	{
		logger.debug("Handling QueueMemberPenaltyEvent {}", event);
		AsteriskQueueMember member = this.getQueueMember(event.getQueue(), event.getLocation());

		logger.debug("Setting the penalty value on queue member {} to {}", member, event.getPenalty());

		member.setPenalty(event.getPenalty());
	}

	// QueueMemberStatusEvent

	private void handleEvent(String asteriskServerHash, QueueMemberStatusEvent event)
	{
		logger.debug("Handling QueueMemberStatusEvent {}", event);
		AsteriskQueueMember member = this.getQueueMember(event.getQueue(), event.getLocation());

		logger.debug("Updating statistics on queue member {}", member);

		member.setCallsTaken(event.getCallsTaken());
		member.setLastCallTime(event.getLastCall() * 1000L);
		member.setName(event.getName());
		member.setPenalty(event.getPenalty());
		member.setState(AsteriskQueueMember.translateState(event.getStatus()));
		member.setPaused(event.getPaused());
	}

	// QueueCallerAbandonEvent

	private void handleEvent(String asteriskServerHash, QueueCallerAbandonEvent event)
	{
		logger.debug("Handling QueueCallerAbandonEvent {}", event);

		// Abandon, complete and connect events do not touch the model directly. They trigger a
		// batched status refresh whose QueueParamsEvent and QueueMemberEvent replies update the
		// statistics.
		this.asteriskQueueStatusRequestManager.queueStatusRequest(asteriskServerHash, event.getQueue());
	}

	// AgentCompleteEvent

	private void handleEvent(String asteriskServerHash, AgentCompleteEvent event)
	{
		logger.debug("Handling AgentCompleteEvent {}", event);
		this.asteriskQueueStatusRequestManager.queueStatusRequest(asteriskServerHash, event.getQueue());
	}

	// AgentConnectEvent

	private void handleEvent(String asteriskServerHash, AgentConnectEvent event)
	{
		logger.debug("Handling AgentConnectEvent {}", event);
		this.asteriskQueueStatusRequestManager.queueStatusRequest(asteriskServerHash, event.getQueue());
	}

	// Helper methods

	private AsteriskQueueMember getQueueMember(String queueId, String memberLocation) throws IllegalStateException
	{
		AsteriskQueue queue = this.asteriskQueues.get("name", queueId);

		if (queue == null)
		{
			throw new IllegalStateException("Failed to locate queue " + queueId);
		}

		AsteriskQueueMember member = queue.getAsteriskQueueMembers().get("location", memberLocation);

		if (member == null)
		{
			throw new IllegalStateException("Failed to locate queue member " + memberLocation);
		}

		return member;
	}
}
