/*
 * Loads the live state of one Asterisk server into the AsteriskManager's peer, channel, queue,
 * parking lot and conference room managers, and later brings that state back in line with the
 * server. Each step sends a manager action through the RequestClient on the manageraction topic
 * and continues in the reply callback, so the work forms an asynchronous chain: peers first, then
 * channels and bridges, then queues, parking lots and conference rooms, which run side by side.
 * start registers for changes of the connection's connected property and schedules an
 * initialization timer that starts the chain once the connection reports connected. A change to
 * disconnected clears everything and schedules a fresh initialization. handleReload reruns the
 * chain with forReload set, which also removes peers, queues, channels, parked calls and
 * conference users that the server no longer reports. The two initialized flags are raised as the
 * chain advances and cleared by uninitialize.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskConferenceRoom;
import com.evleren.panel.lib.asterisk.model.AsteriskConferenceRoomUser;
import com.evleren.panel.lib.asterisk.model.AsteriskParkedCall;
import com.evleren.panel.lib.asterisk.model.AsteriskParkingLot;
import com.evleren.panel.lib.asterisk.model.AsteriskPeer;
import com.evleren.panel.lib.asterisk.model.AsteriskQueue;
import com.evleren.panel.lib.asterisk.model.AsteriskServerConnection;
import com.evleren.panel.lib.asterisk.request.ManagerMessageReply;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.util.WaitableBoolean;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.lib.util.Constants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.asteriskjava.manager.action.BridgeListAction;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.ConfbridgeListAction;
import org.asteriskjava.manager.action.ConfbridgeListRoomsAction;
import org.asteriskjava.manager.action.ExtensionStateAction;
import org.asteriskjava.manager.action.IaxPeerListAction;
import org.asteriskjava.manager.action.MeetMeListAction;
import org.asteriskjava.manager.action.ModuleCheckAction;
import org.asteriskjava.manager.action.PJSIPShowEndpointsAction;
import org.asteriskjava.manager.action.ParkedCallsAction;
import org.asteriskjava.manager.action.QueueStatusAction;
import org.asteriskjava.manager.action.SipPeersAction;
import org.asteriskjava.manager.action.SipShowPeerAction;
import org.asteriskjava.manager.action.StatusAction;
import org.asteriskjava.manager.event.BridgeEnterEvent;
import org.asteriskjava.manager.event.BridgeEvent;
import org.asteriskjava.manager.event.BridgeListItemEvent;
import org.asteriskjava.manager.event.ConfbridgeLeaveEvent;
import org.asteriskjava.manager.event.ConfbridgeListEvent;
import org.asteriskjava.manager.event.ConfbridgeListRoomsEvent;
import org.asteriskjava.manager.event.EndpointListEvent;
import org.asteriskjava.manager.event.ExtensionStatusEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.MeetMeLeaveEvent;
import org.asteriskjava.manager.event.MeetMeListEvent;
import org.asteriskjava.manager.event.ParkedCallEntryEvent;
import org.asteriskjava.manager.event.ParkedCallEvent;
import org.asteriskjava.manager.event.PeerEntryEvent;
import org.asteriskjava.manager.event.QueueParamsEvent;
import org.asteriskjava.manager.event.StatusCompleteEvent;
import org.asteriskjava.manager.event.StatusEvent;
import org.asteriskjava.manager.event.UnparkedCallEvent;
import org.asteriskjava.manager.response.CommandResponse;
import org.asteriskjava.manager.response.ExtensionStateResponse;
import org.asteriskjava.manager.response.ManagerError;
import org.asteriskjava.manager.response.ManagerResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsteriskServerInitializer handles initialization of an Asterisk server. Initialization consists of loading the Asterisk peers,
 * channels, queues, etc. into their respective managers for use in further runtime activity.
 *
 */
public class AsteriskServerInitializer implements PropertyChangeListener {

	/**
	 * Boolean.getBoolean reads this system property once, when the class loads, into
	 * EXT_STATE_OMIT. It yields true only for the value "true", ignoring case, and in that case
	 * handlePeerEntryEvent sends no ExtensionStateAction. Changing the property later has no
	 * effect on a running server.
	 */
	private static final String EXT_STATE_OMIT_PROPERTY_NAME = "com.evleren.panel.server.core.asterisk.extension.state.omit";

	/**
	 * Whether or not to omit extension state event requests.
	 */
	private static final boolean EXT_STATE_OMIT = Boolean.getBoolean(EXT_STATE_OMIT_PROPERTY_NAME);

	/**
	 * The Asterisk server connection.
	 */
	private final AsteriskServerConnection asteriskServerConnection;

	/**
	 * The request manager connection.
	 */
	private final RequestClient requestManagerConnection;

	/**
	 * The Asterisk manager.
	 */
	private final AsteriskManager asteriskManager;

	/**
	 * The asterisk server initialization timer.
	 */
	private AsteriskServerInitializationTimer asteriskServerInitializationTimer;

	/**
	 * The asterisk server reload timer
	 */
	private AsteriskServerReloadTimer asteriskServerReloadTimer;

	/**
	 * Whether or not the peer manager has been initialized.
	 */
	private boolean peerManagerInitialized = false;

	/**
	 * Whether or not the channel manager has been initialized.
	 */
	private boolean channelManagerInitialized = false;

	/**
	 * PJSIP_ENDPOINT_CONTACT_PATTERN is used to parse out ip address/port info from an EndpointListEvent contact
	 */
	private static final Pattern PJSIP_ENDPOINT_CONTACT_PATTERN = Pattern.compile(".+/.+:.+@(.+):(\\d+)");

	/**
	 * One logger shared by the initializer, its inner timers and every anonymous callback below.
	 */
	private static Logger logger = LoggerFactory.getLogger(AsteriskServerInitializer.class);

	/**
	 * LinkEntry
	 */
	private class LinkEntry {
		/**
		 * The channel id 1.
		 */
		private final String channelId1;

		/**
		 * The channel id 2.
		 */
		private final String channelId2;

		/**
		 * LinkEntry Constructor.
		 */
		public LinkEntry(String channelId1, String channelId2) {
			// The pair is treated as unordered: equals and hashCode ignore which id is stored
			// first.
			this.channelId1 = channelId1;
			this.channelId2 = channelId2;
		}

		/**
		 * Gets the channel id 1.
		 * 
		 * @return The channel id 1.
		 */
		public String getChannelId1() {
			return channelId1;
		}

		/**
		 * Gets the channel id 2.
		 * 
		 * @return The channel id 2.
		 */
		public String getChannelId2() {
			return channelId2;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Adding the two hashes makes the result independent of order, as equals requires. For
			// example, channels A and B bridged together yield a StatusEvent for A naming B and
			// one for B naming A. LinkEntry(A, B) and LinkEntry(B, A) then hash alike and compare
			// equal, so the HashSet keeps one entry and a single BridgeEvent is routed for the
			// pair.
			return channelId1.hashCode() + channelId2.hashCode();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LinkEntry) {
				final LinkEntry linkEntry = (LinkEntry) obj;
				// Because && binds tighter than ||, this reads as (same order) or (swapped order).
				// A link from either side of a bridge is therefore the same entry.
				if (linkEntry.getChannelId1().equals(channelId1) && linkEntry.getChannelId2().equals(channelId2) ||
						linkEntry.getChannelId2().equals(channelId1) && linkEntry.getChannelId1().equals(channelId2)) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	/**
	 * AsteriskServerInitializationTimer
	 */
	private class AsteriskServerInitializationTimer implements Runnable {
		/**
		 * Whether or not to run.
		 */
		private boolean run = true;

		/**
		 * A reference to the future object in the task execution service.
		 */
		private ScheduledFuture<?> future;

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// The flag is checked first because a run may already be queued when stop is called.
			// stop cancels with false, so a run that is already in progress finishes rather than
			// being interrupted.
			if (run) {
				try {
					// While the connection is down the run returns without doing anything, and a
					// later scheduled run checks again.
					if (asteriskServerConnection.isConnected()) {
						// initialize only sends the first peer requests, and the rest of the chain
						// completes in callbacks. Stopping here therefore ends the retries once
						// loading has started, not once it has finished.
						initialize();
						stop();
					}
				} catch (Exception e) {
					// After a failure, uninitialize discards whatever was partly loaded. The timer
					// is not stopped, so a later run attempts the whole initialization again.
					logger.error("Failed to initialize asterisk server connection", e);
					uninitialize();
				}
			}
		}

		/**
		 * Starts the timer.
		 */
		public void start() {
			// Scheduled with no initial delay and the interval constant, in milliseconds. The
			// future is kept so that stop can cancel further runs.
			future = asteriskManager.getTaskExecutorService().schedule(this, 0, Constants.ASTERISK_DRIVER_SERVER_CONNECTION_INITIALIZATION_INTERVAL, TimeUnit.MILLISECONDS);
		}

		/**
		 * Stops the timer.
		 */
		public void stop() {
			// Clearing the outer field lets handleReload see that no initialization is pending. It
			// also lets handleDisconnect and start install a new timer.
			run = false;
			if (future != null) {
				future.cancel(false);
			}
			asteriskServerInitializationTimer = null;
		}
	}

	private class AsteriskServerReloadTimer implements Runnable {
		/**
		 * Whether or not to run.
		 */
		private boolean run = true;

		/**
		 * A reference to the future object in the task execution service.
		 */
		private ScheduledFuture<?> future;

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// A reload failure is only logged. Unlike the initialization timer, nothing already
			// loaded is cleared, and the timer stays active, so a later run retries the reload.
			if (run) {
				try {
					if (asteriskServerConnection.isConnected()) {
						// reload returns normally even when it skips the work because the peer
						// phase never finished. In that case the timer still stops after this
						// single attempt.
						reload();
						stop();
					}
				} catch (Exception e) {
					logger.error("Failed to reload asterisk server state", e);
				}
			}
		}

		/**
		 * Starts the timer.
		 */
		public void start() {
			// Reload attempts use a fixed 1000 ms interval instead of the initialization interval
			// constant.
			future = asteriskManager.getTaskExecutorService().schedule(this, 0, 1000, TimeUnit.MILLISECONDS);
		}

		/**
		 * Stops the timer.
		 */
		public void stop() {
			run = false;
			if (future != null) {
				future.cancel(false);
			}
			// Clearing the field lets the next handleReload create a new timer.
			asteriskServerReloadTimer = null;
		}
	}

	/**
	 * AsteriskServerInitializer Constructor.
	 * 
	 * @param asteriskServerConnection
	 *            The Asterisk server connection.
	 * @param asteriskManager
	 *            The Asterisk manager.
	 */
	public AsteriskServerInitializer(AsteriskServerConnection asteriskServerConnection, AsteriskManager asteriskManager) {
		this.asteriskServerConnection = asteriskServerConnection;
		// The request client is taken from the manager once and used for every manager action this
		// initializer sends.
		this.requestManagerConnection = asteriskManager.getRequestClient();
		this.asteriskManager = asteriskManager;
	}

	/**
	 * Called to requery about a new SIP peer.
	 * 
	 * @param peer
	 *            The string peer name on which the query will be executed.
	 */
	public void addNewPeer(final String peer) {
		// Used to fill in a single peer outside the full sync. SipShowPeerAction is sent for the
		// name, and a successful reply is turned into a PeerEntryEvent that goes through the same
		// handling as entries from the full peer list.
		logger.debug("Sending SipShowPeerAction to asterisk for peer {}.", peer);
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new SipShowPeerAction(peer)), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				final ManagerMessageReply managerMessageReply = (ManagerMessageReply) reply;
				final ManagerResponse response = managerMessageReply.getManagerResponse();
				// When Asterisk does not know the peer, the error is logged at debug level and the
				// peer manager is left unchanged.
				if (response instanceof ManagerError) {
					logger.debug("SipShowPeerAction failed to find the peer {} with the message {}", peer, response.getMessage());
				} else {
					// Construct an emulated peer entry event from the response attributes.
					final PeerEntryEvent peerEvent = new PeerEntryEvent(this);
					peerEvent.setStatus(response.getAttribute("status"));
					// Integer.valueOf needs the addressPort attribute to be a decimal number. If
					// it is missing or not numeric, a NumberFormatException is thrown inside this
					// callback and the peer is not added.
					peerEvent.setPort(Integer.valueOf(response.getAttribute("addressPort")));
					peerEvent.setIpAddress(response.getAttribute("addressIp"));
					peerEvent.setObjectName(response.getAttribute("objectName"));
					peerEvent.setChannelType(response.getAttribute("channelType"));
					handlePeerEntryEvent(peerEvent);
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception querying list of SIP peers: ", exception);
			}
		});
	}

	/**
	 * Gets whether or not peer manager is initialized.
	 * 
	 * @return True if the peer manager is initialized, false otherwise.
	 */
	public boolean isPeerManagerInitialized() {
		// Set to true when the peer phase hands over to channel sync. It goes back to false at the
		// start of every peer sync and in uninitialize.
		return this.peerManagerInitialized;
	}

	/**
	 * Gets whether or not channel manager is initialized.
	 * 
	 * @return True if the channel manager is initialized, false otherwise.
	 */
	public boolean isChannelManagerInitialized() {
		// Set to true only after the StatusAction reply has been fully applied. It is cleared when
		// channel sync starts and in uninitialize.
		return this.channelManagerInitialized;
	}

	/**
	 * Starts the server initializer.
	 */
	public synchronized void start() {
		logger.debug(new StringBuilder("Starting asterisk server initializer on asterisk server with hash ").append(asteriskServerConnection.getHashId()).toString());
		// The listener is registered before the timer starts, so a disconnect that happens during
		// initialization already reaches handleDisconnect.
		asteriskServerConnection.addPropertyChangeListener("connected", this);
		asteriskServerInitializationTimer = new AsteriskServerInitializationTimer();
		asteriskServerInitializationTimer.start();
	}

	/**
	 * Stops the server initializer.
	 */
	public synchronized void stop() {
		logger.debug(new StringBuilder("Stopping asterisk server initializer on asterisk server with hash ").append(asteriskServerConnection.getHashId()).toString());
		// The listener is removed first, so a disconnect arriving during shutdown cannot schedule
		// a new initialization. The pending timers are then stopped and this server's state is
		// discarded.
		asteriskServerConnection.removePropertyChangeListener("connected", this);
		if (asteriskServerInitializationTimer != null) {
			asteriskServerInitializationTimer.stop();
		}
		if (asteriskServerReloadTimer != null) {
			asteriskServerReloadTimer.stop();
		}
		uninitialize();
	}

	/**
	 * Resets the initializer to attempt to initialize all of the asterisk content once again.
	 */
	private synchronized void handleDisconnect() {
		logger.debug("Handling disconnect");
		// Both timers are stopped before state is cleared, so neither a queued initialization nor
		// a queued reload runs against the emptied managers. The new initialization timer waits
		// until the connection reports connected again.
		if (asteriskServerInitializationTimer != null) {
			asteriskServerInitializationTimer.stop();
		}
		if (asteriskServerReloadTimer != null) {
			asteriskServerReloadTimer.stop();
		}
		uninitialize();
		asteriskServerInitializationTimer = new AsteriskServerInitializationTimer();
		asteriskServerInitializationTimer.start();
	}

	/**
	 * Resets the initializer to attempt to reload all of the asterisk content once again.
	 */
	public synchronized void handleReload() {
		logger.debug("Handling reload");
		// A pending initialization timer is left running; it loads everything once connected.
		if (asteriskServerInitializationTimer != null) {
			return;
		}
		// Any earlier reload timer is stopped, so at most one reload is pending at a time.
		if (asteriskServerReloadTimer != null) {
			asteriskServerReloadTimer.stop();
		}
		asteriskServerReloadTimer = new AsteriskServerReloadTimer();
		asteriskServerReloadTimer.start();
	}

	/**
	 * Initializes the asterisk server content.
	 * 
	 * @throws Exception
	 *             Thrown when a problem is encountered initializing the server.
	 */
	private synchronized void initialize() throws Exception {
		logger.debug("Starting asterisk server initialization for {}", asteriskServerConnection);
		// Initial load always uses forReload false. No entries are removed in that mode, since
		// uninitialize has already emptied the managers for this server.
		syncAsteriskPeerManager(false);
	}

	/**
	 * Resets any content that has already been loaded.
	 */
	private synchronized void uninitialize() {
		// The flags are cleared before the managers are emptied. Each manager drops only the
		// entries of this server, keyed by the connection's hash id; the peer manager is given the
		// connection object itself.
		peerManagerInitialized = false;
		channelManagerInitialized = false;
		asteriskManager.getAsteriskChannelManager().cleanAsteriskConnectionState(asteriskServerConnection.getHashId());
		asteriskManager.getAsteriskPeerManager().removeAllPeersForServerConnection(asteriskServerConnection);
		asteriskManager.getAsteriskQueueManager().cleanAsteriskConnectionState(asteriskServerConnection.getHashId());
		asteriskManager.getAsteriskParkingLotManager().cleanAsteriskConnectionState(asteriskServerConnection.getHashId());
		asteriskManager.getAsteriskConferenceRoomManager().cleanAsteriskConnectionState(asteriskServerConnection.getHashId());
	}

	/**
	 * Re-synchronizes the asterisk server content, provided the peer manager was already initialized.
	 */
	private synchronized void reload() throws Exception {
		logger.debug("Reloading asterisk server for {}", asteriskServerConnection);
		// Reloading only makes sense after the peer phase has completed once. Otherwise this call
		// does nothing and the pending initialization performs the full load instead.
		if (peerManagerInitialized) {
			syncAsteriskPeerManager(true);
		}
	}

	/**
	 * Loads the initial content for the peer manager.
	 */
	private void syncAsteriskPeerManager(final boolean forReload) {
		logger.debug(new StringBuilder("Syncing asterisk peer manager forReload=").append(forReload).toString());
		// The flag is lowered for the whole peer phase, so isPeerManagerInitialized reports false
		// while peers are being queried again.
		peerManagerInitialized = false;

		// One count for each of the three peer queries (SIP, PJSIP, IAX). A failed query counts
		// too, so handlePeerEvents runs exactly once, after all three have answered, with the
		// peers of those that succeeded.
		final AtomicInteger peerResponsesLeft = new AtomicInteger(3);
		// A set backed by a ConcurrentHashMap is used because the three callbacks may add events
		// at the same time from different threads.
		final Set<ManagerEvent> peerEvents = Collections.newSetFromMap(new ConcurrentHashMap<ManagerEvent, Boolean>());

		// SIP PEERS
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new SipPeersAction()), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				final ManagerMessageReply managerMessageReply = (ManagerMessageReply) reply;
				// Every event in the SIP reply is kept. handlePeerEvents later uses only the
				// PeerEntryEvent instances and ignores the others, such as the list completion
				// event.
				peerEvents.addAll(managerMessageReply.getResponseEvents());
				if (peerResponsesLeft.decrementAndGet() == 0) {
					handlePeerEvents(peerEvents, forReload);
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception querying list of SIP peers: ", exception);
				if (peerResponsesLeft.decrementAndGet() == 0) {
					handlePeerEvents(peerEvents, forReload);
				}
			}
		});

		// PJSIP PEERS
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new PJSIPShowEndpointsAction()), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				final ManagerMessageReply managerMessageReply = (ManagerMessageReply) reply;
				// One matcher is created per reply and reset for each endpoint, so the pattern is
				// not matched anew from scratch for every event.
				final Matcher contactMatcher = PJSIP_ENDPOINT_CONTACT_PATTERN.matcher("");
				for (final ManagerEvent responseEvent : managerMessageReply.getResponseEvents()) {
					if (responseEvent instanceof EndpointListEvent) {
						final EndpointListEvent endpointListEvent = (EndpointListEvent) responseEvent;
						// Construct an emulated peer entry event from the endpoint list event.
						final PeerEntryEvent peerEntryEvent = new PeerEntryEvent(this);
						peerEntryEvent.setChannelType("PJSIP");
						peerEntryEvent.setObjectName(endpointListEvent.getObjectName());
						// An endpoint that has contacts is reported as OK, and the address is
						// taken from the contact. For example, "1001/sip:1001@pbxhost:5060" gives
						// the IP "pbxhost" and the port 5060. If the pattern finds no match, the
						// status is still OK but the IP and port are left unset.
						if (endpointListEvent.getContacts() != null) {
							peerEntryEvent.setStatus("OK");
							contactMatcher.reset(endpointListEvent.getContacts());
							if (contactMatcher.find()) {
								peerEntryEvent.setIpAddress(contactMatcher.group(1));
								peerEntryEvent.setPort(Integer.valueOf(contactMatcher.group(2)));
							}
						} else {
							// An endpoint without contacts is reported as UNREACHABLE and has no
							// address.
							peerEntryEvent.setStatus("UNREACHABLE");
						}
						peerEvents.add(peerEntryEvent);
					}
				}
				// The count is lowered only after every endpoint has been added to peerEvents, so
				// the last callback to finish sees all the PJSIP peers.
				if (peerResponsesLeft.decrementAndGet() == 0) {
					handlePeerEvents(peerEvents, forReload);
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception querying list of PJSIP peers: ", exception);
				if (peerResponsesLeft.decrementAndGet() == 0) {
					handlePeerEvents(peerEvents, forReload);
				}
			}
		});

		// IAX PEERS
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new IaxPeerListAction()), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				final ManagerMessageReply managerMessageReply = (ManagerMessageReply) reply;
				peerEvents.addAll(managerMessageReply.getResponseEvents());
				if (peerResponsesLeft.decrementAndGet() == 0) {
					handlePeerEvents(peerEvents, forReload);
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception querying list of IAX peers: ", exception);
				if (peerResponsesLeft.decrementAndGet() == 0) {
					handlePeerEvents(peerEvents, forReload);
				}
			}
		});
	}

	/**
	 * Handles all the peer entry events received for an asterisk server.
	 * 
	 * @param peerEvents
	 *            The set of peer entry events.
	 * @param forReload
	 *            Whether or not this call is coming from a reload or not.
	 */
	private void handlePeerEvents(final Set<ManagerEvent> peerEvents, final boolean forReload) {
		logger.debug("Handling peer events");
		final TaskExecutorService peerExecutor = asteriskManager.getTaskExecutorService();
		// The counter starts at 1 for the ModuleCheckAction callback, and each new peer task adds
		// one more. The last decrement starts channel sync, and it does so exactly once. For
		// example, with two new peers the counter reaches 3, and the third of the three decrements
		// starts syncAsteriskChannelManager. Because the module check is sent only after the loop,
		// the counter cannot reach zero while tasks are still being queued.
		final AtomicInteger tasksLeft = new AtomicInteger(1);
		final Set<String> peerList = new HashSet<>();
		for (final ManagerEvent responseEvent : peerEvents) {
			if (responseEvent instanceof PeerEntryEvent) {
				// The key has the form channelType/objectName, for example "PJSIP/1001".
				// String.valueOf turns a missing channel type into "null" rather than throwing.
				final String peerName = new StringBuilder(String.valueOf(((PeerEntryEvent) responseEvent).getChannelType())).append("/").append(((PeerEntryEvent) responseEvent).getObjectName()).toString();
				peerList.add(peerName);
				// Peers the manager already holds are only recorded in peerList and are not
				// handled again, so a reload keeps their current state. Only peers that are new
				// are handed to the executor.
				if (!asteriskManager.getAsteriskPeerManager().getAsteriskPeers().containsIndex("peerName", peerName)) {
					tasksLeft.incrementAndGet();
					peerExecutor.execute(() -> {
						try {
							handlePeerEntryEvent((PeerEntryEvent) responseEvent);
						} catch (final Exception e) {
							logger.error("Exception adding peer to asterisk peer manager: ", e);
						} finally {
							// The decrement sits in finally, so a peer that fails to load still
							// lets channel sync begin.
							if (tasksLeft.decrementAndGet() == 0) {
								syncAsteriskChannelManager(forReload);
							}
						}
					});
				}
			}
		}

		// On reload, any peer of this server that none of the three replies listed is removed. A
		// failure to remove one peer is logged, and the remaining peers are still checked.
		if (forReload) {
			for (final AsteriskPeer asteriskPeer : asteriskManager.getAsteriskPeerManager().getAsteriskPeers().getAll("asteriskServerHashId", asteriskServerConnection.getHashId())) {
				if (!peerList.contains(asteriskPeer.getPeerName())) {
					try {
						asteriskManager.getAsteriskPeerManager().removeAsteriskPeer(asteriskPeer);
					} catch (final Exception e) {
						logger.error("Failed to remove asterisk peer", e);
					}
				}
			}
		}

		// Every reply to the module check leads to the presence sync, whatever the reply reports.
		// Only a failed request skips it.
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new ModuleCheckAction("func_presencestate")), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				try {
					// syncAsteriskPresenceStateFromCLI only sends its request, so channel sync
					// does not wait for the presence results. The finally block counts this branch
					// as done even if sending throws.
					syncAsteriskPresenceStateFromCLI();
				} finally {
					if (tasksLeft.decrementAndGet() == 0) {
						syncAsteriskChannelManager(forReload);
					}
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception attempting to check whether asterisk supports presence: ", exception);
				if (tasksLeft.decrementAndGet() == 0) {
					syncAsteriskChannelManager(forReload);
				}
			}
		});

	}

	/**
	 * Handles a single peer entry event i.e. adding the peer to the peer manager and retrieving status.
	 * 
	 * @param event
	 *            The peer entry event to handle.
	 */
	private void handlePeerEntryEvent(PeerEntryEvent event) {
		// handleEvent adds the peer, or updates it, in the peer manager and returns it. The
		// extension id used below is the second part of the peer name.
		final AsteriskPeer peer = asteriskManager.getAsteriskPeerManager().handleEvent(asteriskServerConnection.getHashId(), event);

		/*
		 * The extension id is taken from the peer name (technology/extensionId). Extension state is only requested when it is not
		 * omitted and, if a tenant id is configured, the extension id contains that tenant id.
		 */
		final String extensionId = peer.getPeerName().split("\\/")[1];
		final String tenantId = asteriskManager.getAsteriskConfigurationModel().getTenantId();
		// The tenant check is a substring test. For example, with tenant id "T7" the extension
		// "T7-1001" qualifies and "1001" does not. A null or blank tenant id lets every extension
		// through.
		if (!EXT_STATE_OMIT && (tenantId == null || tenantId.trim().isEmpty() || extensionId.contains(tenantId))) {
			// The action names the extension but gives no context.
			requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new ExtensionStateAction(extensionId, null)), new RequestClient.Callback() {
				@Override
				public void onSuccess(Reply reply) {
					final ManagerMessageReply managerMessageReply = (ManagerMessageReply) reply;
					// Any reply that is not an ExtensionStateResponse, such as a manager error,
					// goes to onException and is only logged.
					if (!(managerMessageReply.getManagerResponse() instanceof ExtensionStateResponse)) {
						onException(new Exception("Response was of invalid type"));
					} else {
						final ExtensionStateResponse response = (ExtensionStateResponse) managerMessageReply.getManagerResponse();
						// The reply is rebuilt as an ExtensionStatusEvent so that the peer
						// manager's event router updates the peer exactly as it would for a live
						// status event.
						final ExtensionStatusEvent statusEvent = new ExtensionStatusEvent(this);
						statusEvent.setExten(response.getExten());
						statusEvent.setHint(response.getHint());
						statusEvent.setContext(response.getContext());
						statusEvent.setStatus(response.getStatus());
						asteriskManager.getAsteriskPeerManager().eventRouter(asteriskServerConnection.getHashId(), statusEvent);

					}
				}

				@Override
				public void onException(Exception exception) {
					logger.error("Exception attempting to load extension state: ", exception);
				}
			});

		}

	}

	/**
	 * Loads the presence states of the known peers by parsing the output of the "presencestate list" CLI command.
	 */
	private void syncAsteriskPresenceStateFromCLI() {
		// The CLI output is read as a sequence of records. A Name line opens a record, and the
		// State, Subtype and Message lines that follow complete it.
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new CommandAction("presencestate list")), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				final ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply) reply;
				if (!(managerMessageRequestReply.getManagerResponse() instanceof CommandResponse)) {
					onException(new IllegalArgumentException("Response was of invalid type"));
					return;
				}
				String peerName = null;
				String state = null;
				String subtype = null;
				String message = null;
				final CommandResponse commandResponse = (CommandResponse) managerMessageRequestReply.getManagerResponse();
				// Matches lines of the form Key: 'value'. For example, "State: 'away'" gives the
				// name State and the value away. Lines that do not match are skipped.
				final Pattern pattern = Pattern.compile("([a-zA-Z]+):\\s'(.*)'");
				for (final String line : commandResponse.getResult()) {
					final Matcher matcher = pattern.matcher(line);
					if (matcher.find()) {
						final String name = matcher.group(1);
						final String value = matcher.group(2);
						if (name.equals("Name")) {
							// The CustomPresence: prefix is removed, and each Technology value is
							// tried in turn until technology/providerId is the name of a known
							// peer. The first match wins. peerName is set only when a match is
							// found, and the other fields are cleared for the new record.
							final String providerId = value.replace("CustomPresence:", "");
							state = null;
							subtype = null;
							message = null;
							for (final AsteriskChannel.Technology technology : AsteriskChannel.Technology.values()) {
								final String peerCheck = technology + "/" + providerId;
								if (asteriskManager.getAsteriskPeerManager().getAsteriskPeers().containsIndex("peerName", peerCheck)) {
									peerName = peerCheck;
									break;
								}
							}
						} else if (name.equals("State")) {
							state = value;
						} else if (name.equals("Subtype")) {
							subtype = value;
						} else if (name.equals("Message")) {
							message = value;
						}

						// A record is applied only once all four fields have been seen, and empty
						// subtype or message values are passed as null. For example, Name
						// 'CustomPresence:1001', State 'away', Subtype '' and Message 'lunch' set
						// the matched peer to away with no subtype and the message lunch.
						if (peerName != null && state != null && subtype != null && message != null) {
							// Update the peer state
							subtype = subtype.isEmpty() ? null : subtype;
							message = message.isEmpty() ? null : message;
							try {
								asteriskManager.getAsteriskPeerManager().setAsteriskPresenceState(peerName, state, subtype, message);
							} catch (final Exception e) {
								logger.error("Failed to update peer state", e);
							}

							// All fields are reset after applying, so the next Name line starts a
							// clean record.
							peerName = null;
							state = null;
							subtype = null;
							message = null;
						}

					}
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception synchronizing Asterisk Presences via CLI: ", exception);
			}
		});
	}

	/**
	 * Loads the channels and their bridge relationships, then continues with the queues, parking lots and conference rooms.
	 */
	private void syncAsteriskChannelManager(final boolean forReload) {
		// Reaching this method means the peer phase is complete. The channel flag stays false
		// until the StatusAction reply has been applied.
		peerManagerInitialized = true;
		channelManagerInitialized = false;

		logger.debug("Syncing asterisk channels and link/bridge relationships");

		final Set<String> simpleBridges = new HashSet<String>();
		// The StatusAction callback waits on this gate before it reads simpleBridges. The gate is
		// raised on both success and failure, so a failed bridge list does not hold up channel
		// loading; the channels are then loaded without any simple bridges.
		final WaitableBoolean simpleBridgesAvailable = new WaitableBoolean();

		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new BridgeListAction()), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				final ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply) reply;
				for (final ManagerEvent responseEvent : managerMessageRequestReply.getResponseEvents()) {
					if (responseEvent instanceof BridgeListItemEvent) {
						final BridgeListItemEvent event = (BridgeListItemEvent) responseEvent;
						// Only bridges that use the simple_bridge technology are recorded. Other
						// bridges are ignored.
						if (event.getBridgeTechnology().equals("simple_bridge")) {
							simpleBridges.add(event.getBridgeUniqueid());
						}
					}
				}
				simpleBridgesAvailable.setValue(true);
			}

			@Override
			public void onException(Exception e) {
				simpleBridgesAvailable.setValue(true);
				logger.error("Failed to get existing channel bridges", e);
			}
		});

		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new StatusAction()), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				final ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply) reply;

				try {
					// If the wait is interrupted, this is only logged, and loading continues with
					// whatever simpleBridges holds at that moment.
					simpleBridgesAvailable.waitUntilTrue(0);
				} catch (final InterruptedException e) {
					logger.error("Interrupted while waiting for simple bridge list", e);
				}

				final Set<LinkEntry> linkEntries = new HashSet<>();
				final Set<String> channelList = new HashSet<>();
				for (final ManagerEvent responseEvent : managerMessageRequestReply.getResponseEvents()) {
					// Every event in the reply other than StatusCompleteEvent is handled as a
					// StatusEvent.
					if (!(responseEvent instanceof StatusCompleteEvent)) {
						final StatusEvent statusEvent = (StatusEvent) responseEvent;
						// Every reported id is recorded, including channels that are already
						// known, because the reload step below hangs up only channels missing from
						// this list.
						channelList.add(statusEvent.getUniqueId());
						// Channels the manager already holds are left alone. Only unknown channels
						// are added, and only those can contribute link entries.
						if (!asteriskManager.getAsteriskChannelManager().getAsteriskChannels().containsIndex("channelId", statusEvent.getUniqueId())) {
							try {
								asteriskManager.getAsteriskChannelManager().handleEvent(asteriskServerConnection.getHashId(), statusEvent);
								if (statusEvent.getBridgedUniqueId() != null) {
									linkEntries.add(new LinkEntry(statusEvent.getUniqueId(), statusEvent.getBridgedUniqueId()));
								}
								// asterisk-java 1.0.0-final's StatusEvent does not read the BridgeID attribute.
								final String bridgeId = null;
								if (bridgeId != null && simpleBridges.contains(bridgeId)) {
									final BridgeEnterEvent enterEvent = new BridgeEnterEvent();
									enterEvent.setBridgeTechnology("simple_bridge");
									enterEvent.setBridgeUniqueid(bridgeId);
									enterEvent.setUniqueid(statusEvent.getUniqueId());
									asteriskManager.getAsteriskChannelManager().eventRouter(asteriskServerConnection.getHashId(), enterEvent);
								}
							} catch (final Exception e) {
								logger.error("Failed to add channel", e);
							}
						}
					}
				}

				// Links are routed only after the loop has finished, so both channels of a pair
				// have already been added when the BridgeEvent refers to them. A failed link is
				// logged and the remaining links are still applied.
				for (final LinkEntry linkEntry : linkEntries) {
					final BridgeEvent brigeEvent = new BridgeEvent(new Object());
					brigeEvent.setBridgeType("Link");
					brigeEvent.setUniqueId1(linkEntry.getChannelId1());
					brigeEvent.setUniqueId2(linkEntry.getChannelId2());
					brigeEvent.setBridgeState("Link");
					try {
						asteriskManager.getAsteriskChannelManager().eventRouter(asteriskServerConnection.getHashId(), brigeEvent);
					} catch (final Exception e) {
						logger.error("Failed to bridge channels", e);
					}
				}

				// On reload, every channel of this server that Asterisk no longer reported
				// receives a synthetic HangupEvent. The channel manager then removes it through
				// its normal hangup handling.
				if (forReload) {
					for (final AsteriskChannel asteriskChannel : asteriskManager.getAsteriskChannelManager().getAsteriskChannels().getAll("asteriskServerHashId", asteriskServerConnection.getHashId())) {
						if (!channelList.contains(asteriskChannel.getChannelId())) {
							final HangupEvent hangupEvent = new HangupEvent(new Object());
							hangupEvent.setUniqueId(asteriskChannel.getChannelId());
							try {
								asteriskManager.getAsteriskChannelManager().eventRouter(asteriskServerConnection.getHashId(), hangupEvent);
							} catch (final Exception e) {
								logger.error("Failed to hangup channel", e);
							}
						}
					}
				}

				// The flag is raised before the next three syncs are sent. They are sent one after
				// another and do not wait for each other.
				channelManagerInitialized = true;
				syncAsteriskQueueManager(forReload);
				syncAsteriskParkingLotManager(forReload);
				syncAsteriskConferenceRoomManager(forReload);
			}

			@Override
			public void onException(Exception exception) {
				// If the status request fails, the channel flag stays false and the queue, parking
				// lot and conference room syncs are never started for this pass.
				logger.error("Exception synchronizing channels from asterisk: ", exception);
			}
		});

	}

	/**
	 * Loads the initial content for the queue manager.
	 */
	private void syncAsteriskQueueManager(final boolean forReload) {
		logger.debug(new StringBuilder("Syncing asterisk queue manager forReload=").append(forReload).toString());
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new QueueStatusAction()), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				final ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply) reply;
				// The queue names are collected from QueueParamsEvent entries only; member and
				// entry events are skipped.
				final Set<String> queueEntries = new HashSet<>();

				for (final ManagerEvent responseEvent : managerMessageRequestReply.getResponseEvents()) {
					if (!(responseEvent instanceof QueueParamsEvent)) {
						continue;
					}
					final QueueParamsEvent queueParamsEvent = (QueueParamsEvent) responseEvent;
					queueEntries.add(queueParamsEvent.getQueue());
				}

				// The reply is used only to drop queues of this server that it does not name.
				// Outside a reload, the collected names change nothing.
				if (forReload) {
					for (final AsteriskQueue queue : asteriskManager.getAsteriskQueueManager().getAsteriskQueues().getAll("asteriskServerHashId", asteriskServerConnection.getHashId())) {
						if (!queueEntries.contains(queue.getName())) {
							try {
								asteriskManager.getAsteriskQueueManager().removeAsteriskQueue(queue);
							} catch (final Exception e) {
								logger.error("Failed to remove asterisk queue", e);
							}
						}
					}
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception attempting to load queue list from asterisk: ", exception);
			}
		});
	}

	/**
	 * Loads the initial content for the parking lot manager.
	 */
	private void syncAsteriskParkingLotManager(final boolean forReload) {
		logger.debug(new StringBuilder("Syncing asterisk parking lot manager forReload=").append(forReload).toString());
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new ParkedCallsAction()), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				// The reply matters only on reload. Each parked call is identified by a key of the
				// form lot:channel, for example "default:SIP/1001-00000001", and both
				// ParkedCallEvent and ParkedCallEntryEvent contribute keys.
				if (forReload) {
					final Set<String> parkedCallEntries = new HashSet<>();
					final ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply) reply;
					for (final ManagerEvent responseEvent : managerMessageRequestReply.getResponseEvents()) {
						if (responseEvent instanceof ParkedCallEvent) {
							parkedCallEntries.add(String.valueOf(((ParkedCallEvent) responseEvent).getParkingLot()) + ":" + ((ParkedCallEvent) responseEvent).getChannel());
						}
						if (!(responseEvent instanceof ParkedCallEntryEvent)) {
							continue;
						}
						final ParkedCallEntryEvent parkedCallEntryEvent = (ParkedCallEntryEvent) responseEvent;
						parkedCallEntries.add(new StringBuilder(String.valueOf(parkedCallEntryEvent.getParkingLot())).append(":").append(parkedCallEntryEvent.getChannel()).toString());
					}
					// Any parked call whose lot:channel key is missing from the reply gets a
					// synthetic UnparkedCallEvent. The parking lot manager then removes it in the
					// same way as a live unpark.
					for (final AsteriskParkingLot parkingLot : asteriskManager.getAsteriskParkingLotManager().getAsteriskParkingLots()) {
						for (final AsteriskParkedCall parkedCall : parkingLot.getParkedCalls()) {
							if (!parkedCallEntries.contains(new StringBuilder(String.valueOf(parkingLot.getName())).append(":").append(parkedCall.getAsteriskChannel().getName()).toString())) {
								final UnparkedCallEvent unparkedCallEvent = new UnparkedCallEvent(this);
								unparkedCallEvent.setChannel(parkedCall.getAsteriskChannel().getName());
								unparkedCallEvent.setParkingLot(parkingLot.getName());
								asteriskManager.getAsteriskParkingLotManager().routeEvent(asteriskServerConnection.getHashId(), unparkedCallEvent);
							}
						}
					}
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception loading parking calls from asterisk: ", exception);
			}
		});
	}

	/**
	 * Loads all the initial content for the conference rooms.
	 */
	private void syncAsteriskConferenceRoomManager(final boolean forReload) {
		logger.debug(new StringBuilder("Syncing asterisk conference room manager forReload=").append(forReload).toString());
		// The MeetMe and ConfBridge syncs are sent back to back and run independently. Each of
		// them handles only its own kind of room, selected by isConfBridge.
		syncAsteriskMeetMeConferenceRooms(forReload);
		syncAsteriskConfBridgeConferenceRooms(forReload);
	}

	/**
	 * Loads the initial content for the conf bridge conference rooms.
	 */
	private void syncAsteriskConfBridgeConferenceRooms(final boolean forReload) {
		logger.debug("Syncing conf bridge conference rooms.");
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new ConfbridgeListRoomsAction()), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				final ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply) reply;
				final Set<String> confBridgeRoomEntries = new HashSet<>();
				for (final ManagerEvent responseEvent : managerMessageRequestReply.getResponseEvents()) {
					if (!(responseEvent instanceof ConfbridgeListRoomsEvent)) {
						continue;
					}
					final ConfbridgeListRoomsEvent roomEvent = (ConfbridgeListRoomsEvent) responseEvent;
					confBridgeRoomEntries.add(roomEvent.getConference());
					// A ConfbridgeListAction is sent for each room in the reply, and its members
					// are handled in a separate callback. The check for vanished rooms further
					// below does not wait for these replies.
					requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new ConfbridgeListAction(roomEvent.getConference())), new RequestClient.Callback() {
						@Override
						public void onSuccess(Reply reply) {
							if (forReload) {
								// Only rooms the manager already knows are reconciled. If the room
								// is unknown, the reply is ignored.
								final AsteriskConferenceRoom room = asteriskManager.getAsteriskConferenceRoomManager().getAsteriskConferenceRooms().get("name", roomEvent.getConference());
								if (room == null) {
									return;
								}
								final ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply) reply;
								final Set<String> confBridgeUserEntries = new HashSet<>();
								for (final ManagerEvent userResponseEvent : managerMessageRequestReply.getResponseEvents()) {
									if (!(userResponseEvent instanceof ConfbridgeListEvent)) {
										continue;
									}
									final ConfbridgeListEvent userEvent = (ConfbridgeListEvent) userResponseEvent;
									confBridgeUserEntries.add(userEvent.getChannel());
								}

								// Each known user whose channel name is missing from the member
								// list receives a synthetic ConfbridgeLeaveEvent, which removes
								// that user from the room.
								for (final AsteriskConferenceRoomUser user : room.getAsteriskConferenceRoomUsers()) {
									if (!confBridgeUserEntries.contains(user.getAsteriskChannel().getName())) {
										final ConfbridgeLeaveEvent leaveEvent = new ConfbridgeLeaveEvent(this);
										leaveEvent.setConference(roomEvent.getConference());
										leaveEvent.setChannel(user.getAsteriskChannel().getName());
										try {
											asteriskManager.getAsteriskConferenceRoomManager().routeEvent(asteriskServerConnection.getHashId(), leaveEvent);
										} catch (final Exception e) {
											logger.error("Failed to remove confbridge user", e);
										}
									}
								}

							}
						}

						@Override
						public void onException(Exception exception) {
							logger.error("Exception loading members for conf bridge conference room from asterisk: ", exception);
						}
					});

				}

				// ConfBridge rooms that are absent from the room list as a whole are handled here:
				// every one of their users receives a leave event. MeetMe rooms are skipped
				// because their own sync handles them.
				if (forReload) {
					for (final AsteriskConferenceRoom room : asteriskManager.getAsteriskConferenceRoomManager().getAsteriskConferenceRooms()) {
						if (!room.isConfBridge()) {
							continue;
						}
						if (!confBridgeRoomEntries.contains(room.getName())) {
							for (final AsteriskConferenceRoomUser user : room.getAsteriskConferenceRoomUsers()) {
								final ConfbridgeLeaveEvent leaveEvent = new ConfbridgeLeaveEvent(this);
								leaveEvent.setConference(room.getName());
								leaveEvent.setChannel(user.getAsteriskChannel().getName());
								try {
									asteriskManager.getAsteriskConferenceRoomManager().routeEvent(asteriskServerConnection.getHashId(), leaveEvent);
								} catch (final Exception e) {
									logger.error("Failed to remove meetme user ", e);
								}
							}
						}
					}
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception loading conf bridge conference rooms from asterisk: ", exception);
			}
		});
	}

	/**
	 * Loads the initial content for the meetme conference rooms.
	 */
	private void syncAsteriskMeetMeConferenceRooms(final boolean forReload) {
		logger.debug("Syncing meetme conference rooms.");
		requestManagerConnection.send("com.evleren.panel.proxy.asterisk.manageraction", new ManagerMessageRequest(asteriskServerConnection.getHashId(), new MeetMeListAction()), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
				if (forReload) {
					// On reload, MeetMe members are matched by a key of the form
					// conference:channel. Users of non-ConfBridge rooms without a matching key
					// receive a synthetic MeetMeLeaveEvent.
					final Set<String> userEntires = new HashSet<>();
					final ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply) reply;
					for (final ManagerEvent responseEvent : managerMessageRequestReply.getResponseEvents()) {
						if (!(responseEvent instanceof MeetMeListEvent)) {
							continue;
						}
						final MeetMeListEvent userEvent = (MeetMeListEvent) responseEvent;
						userEntires.add(new StringBuilder(String.valueOf(userEvent.getConference())).append(":").append(userEvent.getChannel()).toString());
					}

					for (final AsteriskConferenceRoom room : asteriskManager.getAsteriskConferenceRoomManager().getAsteriskConferenceRooms()) {
						if (room.isConfBridge()) {
							continue;
						}
						for (final AsteriskConferenceRoomUser user : room.getAsteriskConferenceRoomUsers()) {
							if (!userEntires.contains(new StringBuilder(String.valueOf(room.getName())).append(":").append(user.getAsteriskChannel().getName()).toString())) {
								final MeetMeLeaveEvent leaveEvent = new MeetMeLeaveEvent(this);
								leaveEvent.setMeetMe(room.getName());
								leaveEvent.setChannel(user.getAsteriskChannel().getName());
								try {
									asteriskManager.getAsteriskConferenceRoomManager().routeEvent(asteriskServerConnection.getHashId(), leaveEvent);
								} catch (final Exception e) {
									logger.error("Failed to remove meetme user ", e);
								}
							}
						}
					}
				}
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception loading meetme conference rooms from asterisk: ", exception);
			}
		});
	}

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Registration in start is for the connected property only, so the new value is a Boolean.
		// Only a change to false is acted on. A change to true needs no handling here, because the
		// pending initialization timer checks isConnected itself.
		if (!((Boolean) evt.getNewValue())) {
			handleDisconnect();
		}
	}
}
