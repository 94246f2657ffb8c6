package com.evleren.panel.lib.communication.request.manager;

import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.jms.IJMSTopicListener;
import com.evleren.panel.lib.communication.jms.JMSTopicConnection;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Constants;

import java.util.concurrent.ExecutorService;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request Topic Manager.
 * <p>
 * Receives the requests and actions sent over the request topic by
 * {@link RequestTopicManagerConnection RequestTopicManagerConnection} instances, hands each to the
 * {@link IRequestListener} registered under its request id, and publishes the listener's reply
 * back to the sending connection. Requests whose id has no listener here are dropped before they
 * are de-serialized.
 */
public class RequestTopicManager implements IJMSConnectionListener, IJMSTopicListener {

	/** message property holding the request id the message is addressed to */
	static final String REQUEST_ID_PROPERTY = "com_evleren_panel_core_request_id";
	/** message property holding the kind of message: request, action or reply */
	static final String MESSAGE_TYPE_PROPERTY = "com_evleren_panel_core_request_type";
	/** message property holding the clientId of the connection a reply is meant for */
	static final String REPLY_TARGET_PROPERTY = "com_evleren_panel_core_request_target";
	static final String REQUEST = "request";
	static final String ACTION = "action";
	static final String REPLY = "reply";

	private JMSTopicConnection requestTopic;
	private IJMSConnectionListener connectionListener;
	private CommunicationManager.TransportType transportType;
	private ExecutorService executor;
	private boolean forceSerialization;
	private BPConcurrentHashMap<String, IRequestListener> requestListeners;

	private static Logger logger = LoggerFactory.getLogger(RequestTopicManager.class);

	/**
	 * Constructs a Request topic manager instance
	 * 
	 * @param transportType   communication transport to use (e.g. TCP, VM)
	 * @param tcpHost         broker host to connect to (not used if using VM transport)
	 * @param tcpPort         broker port to connect to (not used if using VM transport)
	 * @param requestTopicName topic for request message traffic
	 * @param clientId        client id
	 * @param type            connection type
	 * @param username        user name
	 * @param password        password
	 * @param executor        executor service that runs the listeners and is passed to the topic connection
	 */
	public RequestTopicManager(CommunicationManager.TransportType transportType, String tcpHost, int tcpPort, String requestTopicName,
			String clientId, IJMSConnection.Type type, String username, String password, ExecutorService executor) {
		this.transportType = transportType;
		this.executor = executor;
		String brokerUrl;
		if (transportType == CommunicationManager.TransportType.VM) {
			brokerUrl = "vm://com.evleren.panel.broker?create=false&waitForStart=10000";
		} else {
			brokerUrl = "tcp://" + tcpHost + ":" + tcpPort;
		}
		requestTopic = new JMSTopicConnection(requestTopicName, brokerUrl, null, null, username, password,
				MESSAGE_TYPE_PROPERTY + " IN ('" + REQUEST + "','" + ACTION + "')", type, clientId,
				Constants.REQUEST_MANAGER_INTERRUPT_TIMEOUT, executor);
		requestTopic.setJMSConnectionListener(this);
		requestTopic.setJMSTopicListener(this);
		requestListeners = new BPConcurrentHashMap<String, IRequestListener>();
	}

	public boolean isConnected() {
		return requestTopic.isConnected();
	}

	public String getClientId() {
		return requestTopic.getClientId();
	}

	public void setConnectionListener(IJMSConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public IJMSConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public boolean isForceSerialization() {
		return forceSerialization;
	}

	public void setForceSerialization(boolean forceSerialization) {
		this.forceSerialization = forceSerialization;
		requestTopic.setForceSerialization(forceSerialization);
	}

	/**
	 * Registers the listener for the requests and actions sent to the request id. A listener
	 * registered earlier under the same id is replaced.
	 */
	public void registerRequestListener(String requestId, IRequestListener listener) {
		requestListeners.put(requestId, listener);
	}

	public void unregisterRequestListener(String requestId) {
		requestListeners.remove(requestId);
	}

	/**
	 * Connects the request topic manager to the JMS bus
	 * 
	 * @throws Exception
	 */
	public synchronized void connect() throws Exception {
		logger.info("Starting RequestTopicManager");

		requestTopic.connect();

		logger.info("RequestTopicManager started");
	}

	public synchronized void disconnect() {
		logger.info("Stopping RequestTopicManager");

		requestTopic.disconnect();

		logger.info("RequestTopicManager stopped");
	}

	@Override
	public void handleMessage(final Message message) {
		final IRequestListener listener;
		final String senderId;
		final String messageType;
		try {
			// Checked before de-serializing, so requests for other managers cost nothing more.
			String requestId = message.getStringProperty(REQUEST_ID_PROPERTY);
			if (requestId == null || (listener = requestListeners.get(requestId)) == null) {
				return;
			}
			senderId = message.getStringProperty("com_evleren_panel_core_jms_clientid");
			messageType = message.getStringProperty(MESSAGE_TYPE_PROPERTY);
		} catch (JMSException e) {
			logger.error("Failed to read request properties", e);
			return;
		}
		// Listeners run on the executor, so a listener that waits (e.g. on a request of its own)
		// does not hold up the delivery of other requests.
		executor.execute(new Runnable() {
			public void run() {
				dispatch(listener, senderId, messageType, message);
			}
		});
	}

	private void dispatch(IRequestListener listener, String senderId, String messageType, Message message) {
		Object object;
		try {
			object = com.evleren.panel.lib.communication.util.Utilities.getObjectFromMessage(message);
		} catch (Exception e) {
			logger.error("Failed to retrieve object from message", e);
			return;
		}
		if (ACTION.equals(messageType) && object instanceof Action) {
			try {
				listener.handleAction(senderId, (Action) object);
			} catch (Exception e) {
				logger.error("Unexpected exception occurred while dispatching action", e);
			}
			return;
		}
		if (!(object instanceof Request)) {
			logger.error("Failed to handle request: object of unknown type {}", object);
			return;
		}
		Reply reply;
		try {
			reply = listener.handleRequest(senderId, (Request) object);
		} catch (Exception e) {
			// The sender gets the failure instead of waiting for its timeout.
			logger.error("Unexpected exception occurred while handling request", e);
			reply = new Reply(e);
		}
		if (reply == null) {
			return;
		}
		try {
			reply.setClientId(requestTopic.getClientId());
			Message replyMessage = com.evleren.panel.lib.communication.util.Utilities.buildMessage(requestTopic.getSession(), reply,
					transportType, forceSerialization);
			replyMessage.setJMSCorrelationID(message.getJMSCorrelationID());
			replyMessage.setStringProperty(MESSAGE_TYPE_PROPERTY, REPLY);
			replyMessage.setStringProperty(REPLY_TARGET_PROPERTY, senderId);
			requestTopic.sendJMSMessage(replyMessage);
		} catch (Exception e) {
			logger.error("Failed to send reply", e);
		}
	}

	@Override
	public void connectionLost() {
		if (connectionListener != null) {
			connectionListener.connectionLost();
		}
	}

	@Override
	public void connectionEstablished() {
		// Nothing to do here
	}
}
