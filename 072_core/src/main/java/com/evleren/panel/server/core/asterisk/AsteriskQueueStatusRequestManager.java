package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.asterisk.request.ManagerMessageReply;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.util.Constants;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.asteriskjava.manager.action.QueueStatusAction;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.QueueMemberEvent;
import org.asteriskjava.manager.event.QueueParamsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages queue status requests to the asterisk server. Requests are collected in a set, so the same queue is only
 * requested once per batch, and are executed at most every 500ms. The resulting QueueParamsEvent and QueueMemberEvent
 * responses are routed back to the AsteriskQueueManager.
 */
public class AsteriskQueueStatusRequestManager
{
	/**
	 * The amount of miliseconds to wait for a response from a sendAction.
	 */
	private static final long RESPONSE_TIMEOUT = 5000;

	/**
	 * The AsteriskQueueManager this instance is attached to.
	 */
	private final AsteriskQueueManager asteriskQueueManager;

	/**
	 * The last time a queue status request has been done.
	 */
	private long lastExecutionTime = -1;

	/**
	 * Holds the set of queues that needs to be status requested as soon as possible.
	 */
	private final Set<QueueRequestEntry> queueRequestEntries;

	/**
	 * Equality covers server hash, queue name and owning manager. The set therefore holds one
	 * request per queue and server per batch, however often it is asked for.
	 */
	private class QueueRequestEntry
	{
		private final String asteriskServerHashId;

		private final String queue;

		public QueueRequestEntry(String asteriskServerHashId, String queue)
		{
			this.asteriskServerHashId = asteriskServerHashId;
			this.queue = queue;
		}

		/**
		 * Returns the asteriskServerHashId of this QueueRequestEntry.
		 * 
		 * @return the asteriskServerHashId
		 */
		public String getAsteriskServerHashId()
		{
			return this.asteriskServerHashId;
		}

		/**
		 * Returns the queue of this QueueRequestEntry.
		 * 
		 * @return the queue.
		 */
		public String getQueue()
		{
			return this.queue;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// The outer instance is part of hash and equality, so entries of different managers
			// are never equal.
			result = prime * result + this.getOuterType().hashCode();
			result = prime * result + ((this.asteriskServerHashId == null) ? 0 : this.asteriskServerHashId.hashCode());
			result = prime * result + ((this.queue == null) ? 0 : this.queue.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (this.getClass() != obj.getClass())
			{
				return false;
			}
			QueueRequestEntry other = (QueueRequestEntry) obj;
			if (!this.getOuterType().equals(other.getOuterType()))
			{
				return false;
			}
			if (this.asteriskServerHashId == null)
			{
				if (other.asteriskServerHashId != null)
				{
					return false;
				}
			}
			else if (!this.asteriskServerHashId.equals(other.asteriskServerHashId))
			{
				return false;
			}
			if (this.queue == null)
			{
				if (other.queue != null)
				{
					return false;
				}
			}
			else if (!this.queue.equals(other.queue))
			{
				return false;
			}
			return true;
		}

		private AsteriskQueueStatusRequestManager getOuterType()
		{
			return AsteriskQueueStatusRequestManager.this;
		}
	}

	/**
	 * true if a future queue status update is already scheduled.
	 */
	private boolean executing = false;

	/**
	 * The Logger for this class.
	 */
	private static Logger logger = LoggerFactory.getLogger(AsteriskQueueStatusRequestManager.class);

	public AsteriskQueueStatusRequestManager(final AsteriskQueueManager asteriskQueueManager)
	{
		this.asteriskQueueManager = asteriskQueueManager;
		// The copy-on-write set lets executeQueueStatusAction iterate a snapshot. Adds are also
		// serialized with it through the manager's lock.
		this.queueRequestEntries = new CopyOnWriteArraySet<QueueRequestEntry>();
	}

	/**
	 * Schedules a queue status request at the earliest convenient time.
	 * 
	 * @param asteriskServerHashId
	 *            the asterisk server the queue belongs to.
	 * @param queue
	 *            the name of the queue to request the status for.
	 */
	public void queueStatusRequest(final String asteriskServerHashId, final String queue)
	{
		// The work is handed to the executor so the caller, often routeEvent holding the queue
		// manager's lock, never waits for this manager's lock. executeQueueStatusAction holds this
		// lock while calling routeEvent. Taking both locks in the opposite order on the caller's
		// thread could deadlock.
		this.asteriskQueueManager.getAsteriskManager().getTaskExecutorService().execute(new Runnable()
		{
			/**
			 * Adds a queue to the request set. If no execution is scheduled, it executes directly when the last
			 * execution is more than 500ms ago, otherwise it schedules an execution 500ms from now.
			 */
			@Override
			public void run()
			{
				// Prevent the situation where executeQueueStatusAction is invoked right while a queue is being added to the queue set.
				synchronized (AsteriskQueueStatusRequestManager.this)
				{
					logger.debug("Added queue server status request for queue " + queue + " on server " + asteriskServerHashId);

					AsteriskQueueStatusRequestManager.this.queueRequestEntries.add(new QueueRequestEntry(asteriskServerHashId, queue));

					if (!AsteriskQueueStatusRequestManager.this.executing)
					{
						// lastExecutionTime starts at -1, so the first request runs at once. After
						// a run at t=1000 ms, a request at t=1300 schedules a run at t=1800, while
						// a request at t=1600 runs immediately.
						if ((System.currentTimeMillis() - AsteriskQueueStatusRequestManager.this.lastExecutionTime) > Constants.ASTERISK_DRIVER_QUEUE_STATUS_ACTION_INTERVAL)
						{
							// This runs on the executor thread while holding this lock. The
							// synchronized method re-enters it.
							executeQueueStatusAction();
						}
						else
						{
							// Setting executing before scheduling makes later requests inside the
							// window only join the set, without scheduling a second run.
							AsteriskQueueStatusRequestManager.this.executing = true;

							Runnable runnable = new Runnable()
							{
								@Override
								public void run()
								{
									executeQueueStatusAction();
								}
							};

							AsteriskQueueStatusRequestManager.this.asteriskQueueManager.getAsteriskManager().getTaskExecutorService().schedule(runnable, Constants.ASTERISK_DRIVER_QUEUE_STATUS_ACTION_INTERVAL, TimeUnit.MILLISECONDS);
						}
					}
				}
			}
		});
	}

	/**
	 * Sends a QueueStatusAction for every requested queue and routes the resulting queue and member events to the
	 * AsteriskQueueManager. Failures are logged per queue.
	 */
	private synchronized void executeQueueStatusAction()
	{
		logger.debug("Executing queue status actions for update");

		// Both are reset at the start. A request that waits on the lock during a long batch sees
		// an old enough timestamp and may run right after the batch.
		this.executing = false;
		this.lastExecutionTime = System.currentTimeMillis();

		for (QueueRequestEntry queueRequestEntry : this.queueRequestEntries)
		{
			Reply reply = null;

			try
			{
				QueueStatusAction queueStatusAction = new QueueStatusAction();
				queueStatusAction.setQueue(queueRequestEntry.getQueue());

				Future<Reply> result = this.asteriskQueueManager.getAsteriskManager().getRequestClient().send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(queueRequestEntry.getAsteriskServerHashId(), queueStatusAction),
						null);
				// Each send blocks for up to 5000 ms while this lock is held. Three timed-out
				// queues hold it for about 15 s, and new requests wait that long to be added.
				reply = result.get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				logger.error("Interrupted while executing QueueSatusAction for queue update", e);
				return;
			}
			catch (Exception e)
			{
				logger.error("Failed to execute QueueSatusAction for queue update", e);
				continue;
			}

			if (!(reply instanceof ManagerMessageReply))
			{
				logger.error("Failed to execute QueueSatusAction for queue update: message was of invalid type");
				continue;
			}

			ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply) reply;

			// Only set when the asterisk java interface threw an exception.
			if (managerMessageRequestReply.getException() != null)
			{
				logger.error("Failed to execute QueueSatusAction for queue update", managerMessageRequestReply.getException());
				continue;
			}

			for (ManagerEvent responseEvent : managerMessageRequestReply.getResponseEvents())
			{
				// Only queue params and member events are routed back. Other response events are
				// dropped.
				if ((responseEvent instanceof QueueParamsEvent) || (responseEvent instanceof QueueMemberEvent))
				{
					this.asteriskQueueManager.routeEvent(queueRequestEntry.getAsteriskServerHashId(), responseEvent);
				}
			}
		}

		// Flushes the queueRequestEntries for the next batch of queue status
		// requests.
		this.queueRequestEntries.clear();

	}

}
