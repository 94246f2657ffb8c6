/*
 * Bridges one user's XMPP account, reached through Smack, to the panel's event bus in both
 * directions. Incoming bus events (session start and end, messages, chat states, own presence)
 * arrive through handleEvent and become XMPP actions on the single connection. Smack callbacks for
 * connection, chat, message, roster and chat-state changes become bus events, all sent through
 * fireChatEvent. start schedules a repeating connect-and-login task that cancels itself once login
 * succeeds, and stop unsubscribes, disconnects and publishes a removal for each roster entry. Both
 * setters must be called before start, because start uses the subscriber and every callback uses
 * the publisher.
 */
package com.evleren.panel.xmpp.proxy;

import com.evleren.panel.lib.chat.event.ChatMessageEvent;
import com.evleren.panel.lib.chat.event.ChatRosterPresenceEvent;
import com.evleren.panel.lib.chat.event.ChatSessionEndedEvent;
import com.evleren.panel.lib.chat.event.ChatSessionStartedEvent;
import com.evleren.panel.lib.chat.event.ChatStateEvent;
import com.evleren.panel.lib.chat.event.impl.ChatConnectionEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatMessageEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatRosterAddedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatRosterDisplayNameEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatRosterPresenceEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatRosterRemovedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatSessionEndedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatSessionStartedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatStateEventImpl;
import com.evleren.panel.lib.chat.exception.ChatException;
import com.evleren.panel.lib.chat.model.ChatRosterItem.AvailabilityType;
import com.evleren.panel.lib.chat.model.ChatRosterItem.PresenceType;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException.ConnectionException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.StreamErrorException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.SASLMechanism.SASLFailure;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the connection, roster and chat-manager listener, and as the message listener on
 * every chat, so all of Smack's callbacks for this account land in one object.
 */
public class XMPPProfileConnection implements EventSubscriber.EventListener,
		ConnectionListener, ChatManagerListener, MessageListener,
		RosterListener {
	private static final Logger logger = LoggerFactory
			.getLogger(XMPPProfileConnection.class);

	/**
	 * Display keys published with roster presence, chosen in updateRosterPresence from the
	 * contact's presence mode.
	 */
	private static final String I18N_KEY_CHAT_LABEL = "com.evleren.panel.server.core.chat.user.ChatUserDriver.ChatLabel";
	private static final String I18N_KEY_DND_LABEL = "com.evleren.panel.server.core.chat.user.ChatUserDriver.DNDLabel";
	private static final String I18N_KEY_EXTENDED_AWAY = "com.evleren.panel.server.core.chat.user.ChatUserDriver.ExtendedAway";
	private static final String I18N_KEY_AWAY_LABEL = "com.evleren.panel.server.core.chat.user.ChatUserDriver.AwayLabel";
	private static final String I18N_KEY_AVAILABLE_LABEL = "com.evleren.panel.server.core.chat.user.ChatUserDriver.AvailableLabel";

	/**
	 * Keys stored in currentConnectionErrorMessage and sent with a failed ChatConnectionEvent,
	 * picked by exception type in handleConnectionFailure.
	 */
	private static final String I18N_KEY_AUTHENTICATION_ERROR_MESSAGE = "com.evleren.panel.xmpp.proxy.XMPPProfileConnection.AuthenticationErrorMessage";
	private static final String I18N_KEY_ENCRYPTION_ERROR_MESSAGE = "com.evleren.panel.xmpp.proxy.XMPPProfileConnection.EncryptionErrorMessage";
	private static final String I18N_KEY_HOST_ERROR_MESSAGE = "com.evleren.panel.xmpp.proxy.XMPPProfileConnection.HostErrorMessage";

	/**
	 * System property names that override the three tuning values below.
	 */
	private static final String CONNECTION_INTERVAL_PROP_NAME = "com.evleren.panel.admin.chat.xmpp.proxy.connection.interval";
	private static final String PRESENCE_PRIORITY_PROP_NAME = "com.evleren.panel.admin.chat.xmpp.proxy.presence.priority";
	private static final String CONNECTION_ERROR_LOG_LIMIT_PROP_NAME = "com.evleren.panel.admin.chat.xmpp.proxy.connnection.error.limit";

	/**
	 * Read once at class load through Integer.getInteger and given to the connection task's
	 * schedule in milliseconds, 5000 when the property is not set.
	 */
	private static final int CONNECTION_INTERVAL = Integer.getInteger(
			CONNECTION_INTERVAL_PROP_NAME, 5000);
	/**
	 * Priority set on every presence stanza that handle(ChatRosterPresenceEvent) sends.
	 */
	private static final int PRESENCE_PRIORITY = Integer.getInteger(
			PRESENCE_PRIORITY_PROP_NAME, 5);
	/**
	 * Failure-log throttle: with the default 20, failures counted 0, 20, 40 and so on are logged
	 * and the ones between are not.
	 */
	private static final int CONNECTION_ERROR_LOG_LIMIT = Integer.getInteger(
			CONNECTION_ERROR_LOG_LIMIT_PROP_NAME, 20);

	/**
	 * Not final and set through the setters after construction, so they are null until the owner
	 * calls them.
	 */
	private EventPublisher eventPublisher;
	private EventSubscriber eventSubscriber;
	private final TaskExecutorService taskExecutorService;

	private final String coreServerId;
	private final String userConfigurationId;
	private final String username;
	private final String password;
	private final String resource;
	/**
	 * The one connection reused by every retry and by Smack's automatic reconnection; it is not
	 * rebuilt after a failure.
	 */
	private final XMPPTCPConnection connection;
	private final ChatManager chatManager;
	private final ChatStateManager chatStateManager;
	private final Roster roster;
	/**
	 * A single instance shared by every chat, so chat-state changes from any chat reach
	 * stateChanged.
	 */
	private final ChatStateListenerImpl chatStateListener = new ChatStateListenerImpl();

	private ConnectionInitializationTimer connectionInitializationTimer;
	/**
	 * Handle of the repeating connection task. start sets it, and both stop and the task itself
	 * cancel it under this object's lock.
	 */
	private ScheduledFuture<?> future;

	/**
	 * Last classified failure key. A failure whose exception matches none of the three types keeps
	 * the previous key, or null. A successful login clears it.
	 */
	private String currentConnectionErrorMessage;
	/**
	 * Consecutive failures since the last successful login. It drives only the log throttle.
	 */
	private int connectionErrorCount = 0;
	/**
	 * Thread ids of chats created here for an incoming bus event. chatCreated removes the id and
	 * then skips publishing ChatSessionStartedEvent, so the bus does not receive back a session it
	 * already knows.
	 */
	private final Set<String> eventBlockedThreads = new CopyOnWriteArraySet<String>();

	public XMPPProfileConnection(String coreServerId,
			String userConfigurationId, String host, int port, String username,
			String password, String domain, String resource,
			boolean acceptUntrustedCerts,
			TaskExecutorService taskExecutorService) {
		// The constructor only builds objects and registers listeners. No network I/O happens
		// until the connection task runs.
		this.coreServerId = coreServerId;
		this.userConfigurationId = userConfigurationId;
		this.username = username;
		this.password = password;
		this.resource = resource;
		this.taskExecutorService = taskExecutorService;

		final ConnectionConfiguration config = new ConnectionConfiguration(host,
				port, domain);

		// Lets Smack reconnect on its own after a drop. Failures from those attempts come back
		// through reconnectionFailed.
		config.setReconnectionAllowed(true);
		// When set, TLS uses a context whose trust manager throws for no certificate chain. If
		// that context can't be built, the error is logged and the configuration keeps its default
		// context.
		if (acceptUntrustedCerts) {
			try {
				final SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null,
						new TrustManager[] { new AcceptAllTrustManager() },
						new SecureRandom());
				config.setCustomSSLContext(sslContext);
			} catch (Exception e) {
				logger.error("Failed to initialize ssl context", e);
			}
		}

		connection = new XMPPTCPConnection(config);
		connection.addConnectionListener(this);

		// Registering the roster and chat listeners before any connect means no roster push or
		// incoming chat arrives unobserved.
		roster = connection.getRoster();
		roster.addRosterListener(this);

		chatManager = ChatManager.getInstanceFor(connection);
		chatManager.addChatListener(this);

		chatStateManager = ChatStateManager.getInstance(connection);
	}

	public void setEventSubscriber(EventSubscriber eventSubscriber) {
		this.eventSubscriber = eventSubscriber;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	/** Interface Methods */

	public synchronized void start() {
		// Holds the same monitor as stop and as the task's cancel block, so future is assigned
		// before the task can try to cancel it.
		logger.debug("Starting XMPP profile connection userConfigurationId:{}",
				userConfigurationId);

		connectionInitializationTimer = new ConnectionInitializationTimer();
		connectionInitializationTimer.start();

		// Subscription id built from both ids, e.g. coreServerId "c1" and userConfigurationId "u7"
		// give "com.evleren.panel.xmpp.proxy.event-c1-u7-in". It pairs with the "-out" id that
		// fireChatEvent stamps.
		eventSubscriber
				.addEventListener(new StringBuilder(
						"com.evleren.panel.xmpp.proxy.event-").append(coreServerId)
						.append("-").append(userConfigurationId).append("-in")
						.toString(), this);
	}

	public synchronized void stop() {
		logger.debug("Stopping XMPP profile connection userConfigurationId:{}",
				userConfigurationId);

		// The id must be rebuilt exactly as in start, or the listener stays registered.
		eventSubscriber
				.removeEventListener(new StringBuilder(
						"com.evleren.panel.xmpp.proxy.event-").append(coreServerId)
						.append("-").append(userConfigurationId).append("-in")
						.toString(), this);

		// future is null if start never ran. cancel(false) lets an attempt already running finish
		// rather than interrupting it.
		if (future != null) {
			future.cancel(false);
		}

		// The entries are copied before disconnecting, so the removal events below cover the
		// contacts known at stop time.
		final Set<RosterEntry> rosterEntries = new HashSet<RosterEntry>(
				roster.getEntries());
		try {
			connection.disconnect();
		} catch (NotConnectedException e) {
			// The finally block still runs after this return, so removal events go out whether or
			// not disconnect threw.
			return;
		} finally {
			// Fake a roster removal.
			for (RosterEntry rosterEntry : rosterEntries) {
				// Roster users may carry a resource; the bare address drops it, e.g. "a@b/c"
				// becomes "a@b".
				fireChatEvent(new ChatRosterRemovedEventImpl(StringUtils
						.parseBareAddress(rosterEntry.getUser())));
			}
		}
	}

	@Override
	public void handleEvent(Event event) {
		try {
			if (event instanceof ChatSessionStartedEvent) {
				handle((ChatSessionStartedEvent) event);
			} else if (event instanceof ChatSessionEndedEvent) {
				handle((ChatSessionEndedEvent) event);
			} else if (event instanceof ChatMessageEvent) {
				handle((ChatMessageEvent) event);
			} else if (event instanceof ChatStateEvent) {
				handle((ChatStateEvent) event);
			} else if (event instanceof ChatRosterPresenceEvent) {
				handle((ChatRosterPresenceEvent) event);
			}
		} catch (Exception e) {
			logger.error("Failed to handle incoming event event:{}", event, e);
		}
	}

	/** Handle Methods */

	private void handle(ChatSessionStartedEvent event) {
		// With no thread id this always creates a fresh chat, and chatCreated publishes the
		// session-started event for it because no thread id was blocked.
		logger.debug(
				"Handling ChatSessionStartedEvent userConfigurationId:{} destination:{}",
				userConfigurationId, event.getDestinationId());

		final Chat chat = getOrCreateChatSession(null, event.getDestinationId());
		chat.addMessageListener(chatStateListener);
	}

	private void handle(ChatSessionEndedEvent event) throws ChatException {
		logger.debug(
				"Handling ChatSessionEndedEvent userConfigurationId:{} threadId:{}",
				userConfigurationId, event.getThreadId());

		// If the thread is unknown, a chat is created with the id blocked, so no started event is
		// published, and it is closed at once. The ended event is then published either way.
		final Chat chat = getOrCreateChatSession(event.getThreadId(),
				event.getDestinationId());
		chat.close();
		chat.removeMessageListener(this);
		chat.removeMessageListener(chatStateListener);

		fireChatEvent(new ChatSessionEndedEventImpl(chat.getThreadID(),
				StringUtils.parseBareAddress(chat.getParticipant())));
	}

	private void handle(ChatMessageEvent event) throws ChatException,
			NotConnectedException, XMPPException {
		// The message is published to the bus as sent by the source before it goes out. If sending
		// fails, an error-flagged message with source and destination swapped follows, so it
		// appears to come from the contact.
		logger.debug(
				"Handling ChatMessageEvent userConfigurationId:{} threadId:{} source:{} body:{}",
				userConfigurationId, event.getThreadId(), event.getSourceId(),
				event.getBody());

		final Chat chat = getOrCreateChatSession(event.getThreadId(),
				event.getDestinationId());

		fireChatEvent(new ChatMessageEventImpl(event.getThreadId(), event
				.getDestinationId(), event.getSourceId(), System
				.currentTimeMillis(), event.getBody(), false));

		try {
			chat.sendMessage(event.getBody());
		} catch (XMPPException e) {
			// Returns null for exceptions carrying no error detail, and then no error message is
			// published. The exception is still rethrown so handleEvent logs it.
			final String message = translateExceptionToMessage(e);
			if (message != null) {
				fireChatEvent(new ChatMessageEventImpl(chat.getThreadID(), event
						.getSourceId(), event.getDestinationId(), System
						.currentTimeMillis(), translateExceptionToMessage(e),
						true));
			}

			throw e;
		}
	}

	private void handle(ChatStateEvent event) throws ChatException,
			NotConnectedException {
		logger.debug(
				"Handling ChatStateEvent userConfigurationId:{} threadId:{} chatState:{}",
				userConfigurationId, event.getThreadId(), event.getChatState());

		final Chat chat = getOrCreateChatSession(event.getThreadId(),
				event.getDestinationId());

		// TYPING maps to composing and PAUSED to paused. Every other panel state is sent as
		// active.
		ChatState chatState = ChatState.active;
		switch (event.getChatState()) {
		case TYPING:
			chatState = ChatState.composing;
			break;
		case PAUSED:
			chatState = ChatState.paused;
			break;
		default:
		}

		chatStateManager.setCurrentState(chatState, chat);
	}

	private void handle(ChatRosterPresenceEvent event)
			throws NotConnectedException {
		logger.debug(
				"Handling ChatRosterPresenceEvent userConfigurationId:{} availability:{} presence:{} note:{}",
				userConfigurationId, event.getAvailabilityType(),
				event.getPresenceType(), event.getNote());

		// Only AVAILABLE gives an available stanza; any other availability sends unavailable.
		final Type type = event.getAvailabilityType() == AvailabilityType.AVAILABLE ? Type.available
				: Type.unavailable;
		// AWAY, CHAT, XA and DND map to the matching mode. Any other presence type, including
		// AVAILABLE, keeps Mode.available.
		Mode mode = Mode.available;
		switch (event.getPresenceType()) {
		case AWAY:
			mode = Mode.away;
			break;
		case CHAT:
			mode = Mode.chat;
			break;
		case XA:
			mode = Mode.xa;
			break;
		case DND:
			mode = Mode.dnd;
			break;
		default:
		}

		final Presence presence = new Presence(type, event.getNote(),
				PRESENCE_PRIORITY, mode);
		connection.sendPacket(presence);
	}

	/** Shared Logic */

	private void fireChatEvent(Event event) {
		// Every outbound event goes through here. Any event id already set is overwritten with the
		// "-out" id, and eventPublisher must already be set.
		logger.debug(
				"Firing chat event userConfigurationId:{} event:{}",
				userConfigurationId, event);

		event.setEventId(new StringBuilder(
				"com.evleren.panel.xmpp.proxy.event-").append(coreServerId)
				.append("-").append(userConfigurationId).append("-out")
				.toString());
		eventPublisher.send(event);
	}

	private void updateRosterDisplayName(String jid) throws ChatException {
		// A JID not in the roster raises ChatException. Callers log it and go on.
		final RosterEntry rosterEntry = roster.getEntry(jid);
		if (rosterEntry == null) {
			throw new ChatException(
					new StringBuilder(
							"Failed to locate roster entry jid:").append(jid)
							.toString());
		}

		fireChatEvent(new ChatRosterDisplayNameEventImpl(jid, rosterEntry
				.getName()));
	}

	private void updateRosterPresence(String jid) throws ChatException {
		// A null presence raises ChatException, which each caller logs.
		final Presence presence = roster.getPresence(jid);
		if (presence == null) {
			throw new ChatException(
					new StringBuilder(
							"Failed to locate roster presence jid:").append(
							jid).toString());
		}

		// Only a presence of Type.available counts as AVAILABLE; every other type is reported as
		// UNAVAILABLE.
		final AvailabilityType availabilityType = presence.getType() == Type.available ? AvailabilityType.AVAILABLE
				: AvailabilityType.UNAVAILABLE;

		PresenceType presenceType = PresenceType.AVAILABLE;
		String presenceTypeDisplayKey = I18N_KEY_AVAILABLE_LABEL;
		// A null mode, Mode.available, or any mode without a case stays AVAILABLE with the
		// available label.
		if (presence.getMode() != null) {
			switch (presence.getMode()) {
			case chat:
				presenceType = PresenceType.CHAT;
				presenceTypeDisplayKey = I18N_KEY_CHAT_LABEL;
				break;
			case away:
				presenceType = PresenceType.AWAY;
				presenceTypeDisplayKey = I18N_KEY_AWAY_LABEL;
				break;
			case xa:
				presenceType = PresenceType.XA;
				presenceTypeDisplayKey = I18N_KEY_EXTENDED_AWAY;
				break;
			case dnd:
				presenceType = PresenceType.DND;
				presenceTypeDisplayKey = I18N_KEY_DND_LABEL;
				break;
			default:
			}
		}

		fireChatEvent(new ChatRosterPresenceEventImpl(jid, availabilityType,
				presenceType, presenceTypeDisplayKey, presence.getStatus(), -1L));
	}

	private void handleConnectionFailure(Exception exception) {
		// The counter is checked before it is incremented, so the very first failure (count 0) is
		// always logged.
		if (connectionErrorCount % CONNECTION_ERROR_LOG_LIMIT == 0) {
			logger.error(
					"Failed to connect to the instant messaging server userConfigurationId:{}",
					userConfigurationId, exception);
		}

		connectionErrorCount++;

		// ConnectionException maps to the host key, SSLHandshakeException to the encryption key
		// and SASLErrorException to the authentication key. Any other exception leaves the earlier
		// key in place.
		if (exception instanceof ConnectionException) {
			currentConnectionErrorMessage = I18N_KEY_HOST_ERROR_MESSAGE;
		} else if (exception instanceof SSLHandshakeException) {
			currentConnectionErrorMessage = I18N_KEY_ENCRYPTION_ERROR_MESSAGE;
		} else if (exception instanceof SASLErrorException) {
			currentConnectionErrorMessage = I18N_KEY_AUTHENTICATION_ERROR_MESSAGE;
		}

		// Every failure publishes a disconnected event, logged or not.
		fireChatEvent(new ChatConnectionEventImpl(false,
				currentConnectionErrorMessage));
	}

	private String translateExceptionToMessage(XMPPException exception) {
		// Builds a short text for the bus: "type:condition" for an XMPP error, the stream error's
		// code for a stream error, the SASL error's text for a SASL failure. Any missing part, or
		// any other exception type, yields null.
		if (exception instanceof XMPPException.XMPPErrorException) {
			final XMPPException.XMPPErrorException xmppErrorException = (XMPPException.XMPPErrorException) exception;
			final XMPPError xmppError = xmppErrorException.getXMPPError();

			if (xmppError != null) {
				return xmppError.getType() + ":" + xmppError.getCondition();
			}
		} else if (exception instanceof XMPPException.StreamErrorException) {
			final StreamErrorException streamErrorException = (StreamErrorException) exception;
			final StreamError streamError = streamErrorException
					.getStreamError();

			if (streamError != null) {
				return streamError.getCode();
			}
		} else if (exception instanceof SASLErrorException) {
			final SASLErrorException sasleErrorException = (SASLErrorException) exception;

			final SASLFailure saslFailure = sasleErrorException
					.getSASLFailure();

			if (saslFailure != null) {
				final SASLError saslError = saslFailure.getSASLError();
				if (saslError != null) {
					return saslError.toString();
				}
			}
		}

		return null;
	}

	private Chat getOrCreateChatSession(String threadId, String destinationId) {
		// No thread id means a new conversation, so a chat with a fresh thread is created, and
		// chatCreated announces it.
		if (threadId == null) {
			return chatManager.createChat(destinationId, this);
		}

		Chat chat = chatManager.getThreadChat(threadId);
		if (chat == null) {
			// The id is added before createChat under the same lock chatCreated uses, so
			// chatCreated finds it, removes it and publishes no started event.
			synchronized (eventBlockedThreads) {
				eventBlockedThreads.add(threadId);
				chat = chatManager.createChat(destinationId, threadId, this);
			}
		}

		return chat;
	}

	/** ConnectionListener Interface Methods */

	@Override
	public void authenticated(XMPPConnection connection) {
		// A connected event is published only after login. connected below ignores the bare socket
		// connect.
		logger.debug("Authenticated to XMPP profile userConfigurationId:{}",
				userConfigurationId);

		fireChatEvent(new ChatConnectionEventImpl(true, null));
	}

	@Override
	public void connected(XMPPConnection connection) {
		// Ignored.
	}

	@Override
	public void connectionClosed() {
		logger.debug(
				"Connection to XMPP profile closed normally userConfigurationId:{}",
				userConfigurationId);

		// A normal close reports disconnected with no error key, unlike closes on error.
		fireChatEvent(new ChatConnectionEventImpl(false, null));
	}

	@Override
	public void connectionClosedOnError(Exception exception) {
		// Drops and failed automatic reconnects share the counter and error key with the initial
		// connection attempts.
		handleConnectionFailure(exception);
	}

	@Override
	public void reconnectingIn(int time) {
		// Ignored.
	}

	@Override
	public void reconnectionFailed(Exception exception) {
		handleConnectionFailure(exception);
	}

	@Override
	public void reconnectionSuccessful() {
		// Ignored.
	}

	/** ChatManagerListener Interface Methods */

	@Override
	public void chatCreated(Chat chat, boolean createdLocaly) {
		// Runs for chats created here and for chats started by contacts. Both get this object and
		// the state listener as message listeners.
		logger.debug(
				"XMPP session created userConfigurationId:{} threadId:{} destination:{}",
				userConfigurationId, chat.getThreadID(), chat.getParticipant());

		chat.addMessageListener(this);
		chat.addMessageListener(chatStateListener);

		synchronized (eventBlockedThreads) {
			// remove returns true only for an id blocked by getOrCreateChatSession. Chats opened
			// by contacts, and chats created without a thread id, publish a started event.
			if (!eventBlockedThreads.remove(chat.getThreadID())) {
				fireChatEvent(new ChatSessionStartedEventImpl(chat.getThreadID(),
						StringUtils.parseBareAddress(chat.getParticipant()),
						System.currentTimeMillis()));
			}
		}
	}

	/** MessageListener Interface Methods */

	@Override
	public void processMessage(Chat chat, Message message) {
		logger.debug(
				"XMPP message received userConfigurationId:{} threadId:{} source:{} body:{} type:{}",
				userConfigurationId, chat.getThreadID(), message.getFrom(),
				message.getBody(), message.getType());

		// Both ids are reduced to bare addresses, so resources never reach the bus.
		final String destinationId = StringUtils.parseBareAddress(chat
				.getParticipant());
		final String sourceId = StringUtils.parseBareAddress(message.getFrom());

		// Error stanzas become an error-flagged bus message whose text is "type:condition".
		if (message.getType() == Message.Type.error) {
			logger.error("Received error from the XMPP server: [{}]-{}",
					message.getError().getType(), message.getError()
							.getMessage());
			final String errorMessage = message.getError().getType() + ":"
					+ message.getError().getCondition();

			fireChatEvent(new ChatMessageEventImpl(chat.getThreadID(),
					destinationId, sourceId, System.currentTimeMillis(),
					errorMessage, true));
		} else if (message.getBody() != null && message.getThread() != null) {
			fireChatEvent(new ChatMessageEventImpl(chat.getThreadID(),
					destinationId, sourceId, System.currentTimeMillis(),
					message.getBody(), message.getError() != null));
		}
	}

	/** RosterListener Interface Methods */

	@Override
	public void entriesAdded(Collection<String> entries) {
		logger.debug(
				"XMPP roster entries added userConfigurationId:{} added:{}",
				userConfigurationId, entries.size());

		// For each new JID: an added event first, then its display name, then its presence. Each
		// update is tried and logged on its own, so one failure does not stop the other or the
		// remaining entries.
		for (String entry : entries) {
			logger.debug(
					"Processing roster entry addition userConfigurationId:{} JID:{}",
					userConfigurationId, entry);

			fireChatEvent(new ChatRosterAddedEventImpl(entry));

			try {
				updateRosterDisplayName(entry);
			} catch (ChatException e) {
				logger.error("Failed to update the roster display name", e);
			}
			try {
				updateRosterPresence(entry);
			} catch (ChatException e) {
				logger.error("Failed to update the roster presence", e);
			}
		}
	}

	@Override
	public void entriesDeleted(Collection<String> entries) {
		logger.debug(
				"XMPP roster entries deleted userConfigurationId:{} deleted:{}",
				userConfigurationId, entries.size());

		for (String entry : entries) {
			logger.debug(
					"Processing roster entry removal userConfigurationId:{} JID:{}",
					userConfigurationId, entry);
			// Only a removal event is published; no name or presence lookup is needed.
			fireChatEvent(new ChatRosterRemovedEventImpl(entry));
		}
	}

	@Override
	public void entriesUpdated(Collection<String> entries) {
		logger.debug(
				"XMPP roster entries updated userConfigurationId:{} deleted:{}",
				userConfigurationId, entries.size());

		// Same as an addition but without the added event, since the contact is already known on
		// the bus.
		for (String entry : entries) {
			logger.debug(
					"Processing roster entry update userConfigurationId:{} JID:{}",
					userConfigurationId, entry);

			try {
				updateRosterDisplayName(entry);
			} catch (ChatException e) {
				logger.error("Failed to update the roster display name", e);
			}
			try {
				updateRosterPresence(entry);
			} catch (Exception e) {
				logger.error("Failed to update the roster presence", e);
			}
		}
	}

	@Override
	public void presenceChanged(Presence presence) {
		logger.debug(
				"XMPP roster presence changed userConfigurationId:{} JID:{} type:{} mode:{} status:{}",
				userConfigurationId, presence.getFrom(), presence.getType(),
				presence.getMode(), presence.getStatus());

		try {
			// Presence comes from a full JID. The bare address is used so the event matches the
			// ids used by the roster events.
			updateRosterPresence(StringUtils.parseBareAddress(presence
					.getFrom()));
		} catch (Exception e) {
			logger.error("Failed to update the roster presence", e);
		}
	}

	/** Private Classes */

	private class ConnectionInitializationTimer implements Runnable {
		/**
		 * Each run connects only if not yet connected, so a connection left open by an attempt
		 * that failed at login is reused. Then it logs in. Success clears the error state and
		 * cancels the schedule. Any failure is classified and published, and the next scheduled
		 * run tries again.
		 */
		@Override
		public void run() {
			try {
				logger.debug(
						"Attempting XMPP connection userConfigurationId:{} host:{} port:{} username:{} domain:{} resource:{}",
						userConfigurationId, connection.getHost(),
						connection.getPort(), username,
						connection.getServiceName(), resource);

				if (!connection.isConnected()) {
					connection.connect();
				}

				connection.login(username, password, resource);

				currentConnectionErrorMessage = null;
				connectionErrorCount = 0;

				// Taken on the outer object, the same lock start and stop use, so the future read
				// here is the one start stored.
				synchronized (XMPPProfileConnection.this) {
					if (future != null) {
						future.cancel(false);
					}
				}
			} catch (Exception e) {
				handleConnectionFailure(e);
			}
		}

		private void start() {
			// Called only from the outer start, which holds the lock. Zero initial delay and
			// CONNECTION_INTERVAL milliseconds are passed as the timing arguments.
			future = taskExecutorService.schedule(this, 0L,
					CONNECTION_INTERVAL, TimeUnit.MILLISECONDS);
		}
	}

	private class ChatStateListenerImpl implements ChatStateListener {
		/**
		 * Message bodies are handled by the outer class, which is also a listener on every chat,
		 * so this callback does nothing.
		 */
		@Override
		public void processMessage(Chat chat, Message message) {
			// Ignored
		}

		@Override
		public void stateChanged(Chat chat, ChatState chatState) {
			logger.debug(
					"XMPP chat state updated userConfigurationId:{} threadId:{} chatState:{}",
					userConfigurationId, chat.getThreadID(), chatState);

			// composing maps to TYPING and paused to PAUSED. Every other XMPP chat state is
			// reported as IDLE.
			ChatSession.ChatState transChatState = ChatSession.ChatState.IDLE;
			switch (chatState) {
			case composing:
				transChatState = ChatSession.ChatState.TYPING;
				break;
			case paused:
				transChatState = ChatSession.ChatState.PAUSED;
				break;
			default:
			}

			fireChatEvent(new ChatStateEventImpl(chat.getThreadID(),
					StringUtils.parseBareAddress(chat.getParticipant()),
					transChatState));
		}
	}

	/**
	 * Used only when acceptUntrustedCerts is set. Neither check throws, so any client or server
	 * chain is accepted, and getAcceptedIssuers returns null rather than an array.
	 */
	private class AcceptAllTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// Every certificate is accepted.
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// Every certificate is accepted.
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
}
