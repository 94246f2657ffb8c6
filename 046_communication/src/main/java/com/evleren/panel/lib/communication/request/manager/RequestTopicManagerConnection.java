package com.evleren.panel.lib.communication.request.manager;

import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.jms.IJMSTopicListener;
import com.evleren.panel.lib.communication.jms.JMSTopicConnection;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Constants;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request Topic Manager Connection.
 * <p>
 * Sends requests over the request topic to the {@link RequestTopicManager RequestTopicManager}
 * that has a listener for the request id, and waits for its reply. Replies are matched to their
 * request by correlation id; only replies addressed to this connection are received.
 */
public class RequestTopicManagerConnection implements IJMSConnectionListener, IJMSTopicListener {

	private JMSTopicConnection requestTopic;
	private IJMSConnectionListener connectionListener;
	private CommunicationManager.TransportType transportType;
	private boolean forceSerialization;

	/** one single-slot holder per request waiting for its reply, keyed by correlation id */
	private BPConcurrentHashMap<String, LinkedBlockingQueue<Reply>> pendingReplies;

	/** put in the holders of waiting requests when the connection closes */
	private static final Reply CONNECTION_CLOSED = new Reply();

	private static Logger logger = LoggerFactory.getLogger(RequestTopicManagerConnection.class);

	/**
	 * Constructs a Request topic manager connection instance
	 * 
	 * @param transportType   communication transport to use (e.g. TCP, VM)
	 * @param tcpHost         broker host to connect to (not used if using VM transport)
	 * @param tcpPort         broker port to connect to (not used if using VM transport)
	 * @param requestTopicName topic for request message traffic
	 * @param clientId        client id
	 * @param type            connection type
	 * @param username        user name
	 * @param password        password
	 * @param executor        executor service passed to the topic connection
	 */
	public RequestTopicManagerConnection(CommunicationManager.TransportType transportType, String tcpHost, int tcpPort,
			String requestTopicName, String clientId, IJMSConnection.Type type, String username, String password,
			ExecutorService executor) {
		this.transportType = transportType;
		String brokerUrl;
		if (transportType == CommunicationManager.TransportType.VM) {
			brokerUrl = "vm://com.evleren.panel.broker?create=false&waitForStart=10000";
		} else {
			brokerUrl = "tcp://" + tcpHost + ":" + tcpPort;
		}
		requestTopic = new JMSTopicConnection(requestTopicName, brokerUrl, null, null, username, password,
				RequestTopicManager.MESSAGE_TYPE_PROPERTY + " = '" + RequestTopicManager.REPLY + "' AND "
						+ RequestTopicManager.REPLY_TARGET_PROPERTY + " = '%CLIENT_ID%'",
				type, clientId, Constants.REQUEST_MANAGER_INTERRUPT_TIMEOUT, executor);
		requestTopic.setJMSConnectionListener(this);
		requestTopic.setJMSTopicListener(this);
		pendingReplies = new BPConcurrentHashMap<String, LinkedBlockingQueue<Reply>>();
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

	public synchronized void connect() throws Exception {
		logger.info("Starting RequestTopicManagerConnection");

		requestTopic.connect();

		logger.info("RequestTopicManagerConnection started");
	}

	/**
	 * Disconnects; requests still waiting for a reply fail at once.
	 */
	public synchronized void disconnect() {
		logger.info("Stopping RequestTopicManagerConnection");

		requestTopic.disconnect();
		for (LinkedBlockingQueue<Reply> holder : pendingReplies.values()) {
			holder.offer(CONNECTION_CLOSED);
		}

		logger.info("RequestTopicManagerConnection stopped");
	}

	/**
	 * Sends a request and waits up to the default reply timeout for its reply.
	 * 
	 * @param requestId id the receiving request listener is registered under
	 * @param request   the request
	 * @return the reply
	 * @throws MessageException if the request could not be sent or no reply came in time
	 */
	public Reply send(String requestId, Request request) throws MessageException {
		return send(requestId, request, Constants.REQUEST_MANAGER_REPLY_TIMEOUT);
	}

	/**
	 * Sends a request and waits for its reply.
	 * 
	 * @param requestId id the receiving request listener is registered under
	 * @param request   the request
	 * @param timeout   milliseconds to wait for the reply
	 * @return the reply
	 * @throws MessageException if the request could not be sent or no reply came in time
	 */
	public Reply send(String requestId, Request request, long timeout) throws MessageException {
		if (!requestTopic.isConnected()) {
			throw new MessageException("Failed to send request: not connected");
		}
		String correlationId = UUID.randomUUID().toString();
		LinkedBlockingQueue<Reply> holder = new LinkedBlockingQueue<Reply>(1);
		// Registered before sending, so a reply that comes back at once still finds its slot.
		pendingReplies.put(correlationId, holder);
		try {
			request.setClientId(requestTopic.getClientId());
			Message message = com.evleren.panel.lib.communication.util.Utilities.buildMessage(requestTopic.getSession(), request,
					transportType, forceSerialization);
			message.setJMSCorrelationID(correlationId);
			message.setStringProperty(RequestTopicManager.REQUEST_ID_PROPERTY, requestId);
			message.setStringProperty(RequestTopicManager.MESSAGE_TYPE_PROPERTY, RequestTopicManager.REQUEST);
			requestTopic.sendJMSMessage(message);

			Reply reply = holder.poll(timeout, TimeUnit.MILLISECONDS);
			if (reply == null) {
				throw new MessageException("No reply to request " + requestId + " within " + timeout + " ms");
			}
			if (reply == CONNECTION_CLOSED) {
				throw new MessageException("Connection closed while waiting for reply to request " + requestId);
			}
			return reply;
		} catch (MessageException e) {
			throw e;
		} catch (Exception e) {
			throw new MessageException("Failed to send request", e);
		} finally {
			pendingReplies.remove(correlationId);
		}
	}

	/**
	 * Sends a request, waits up to the default reply timeout and hands the reply to the callback,
	 * as {@link RequestClient} does.
	 */
	public void send(String requestId, Request request, RequestClient.Callback callback) {
		send(requestId, request, Constants.REQUEST_MANAGER_REPLY_TIMEOUT, callback);
	}

	/**
	 * Sends a request, waits up to the timeout for its reply and hands it to the callback's
	 * onSuccess, or the failure, one carried in the reply included, to its onException.
	 */
	public void send(String requestId, Request request, long timeout, RequestClient.Callback callback) {
		try {
			Reply reply = send(requestId, request, timeout);
			if (reply.getException() != null) {
				throw reply.getException();
			}
			// A listener may answer a plain base reply; the callback gets its message.
			callback.onSuccess(reply instanceof com.evleren.panel.lib.communication.request.Reply
					? (com.evleren.panel.lib.communication.request.Reply) reply
					: new com.evleren.panel.lib.communication.request.Reply(reply.getMessage()));
		} catch (Exception e) {
			callback.onException(e);
		}
	}

	/**
	 * Sends an action to the listener registered under the request id; an action has no reply.
	 * 
	 * @param requestId id the receiving request listener is registered under
	 * @param action    the action
	 * @throws MessageException if the action could not be sent
	 */
	public void send(String requestId, Action action) throws MessageException {
		if (!requestTopic.isConnected()) {
			throw new MessageException("Failed to send action: not connected");
		}
		try {
			Message message = com.evleren.panel.lib.communication.util.Utilities.buildMessage(requestTopic.getSession(), action,
					transportType, forceSerialization);
			message.setStringProperty(RequestTopicManager.REQUEST_ID_PROPERTY, requestId);
			message.setStringProperty(RequestTopicManager.MESSAGE_TYPE_PROPERTY, RequestTopicManager.ACTION);
			requestTopic.sendJMSMessage(message);
		} catch (Exception e) {
			throw new MessageException("Failed to send action", e);
		}
	}

	@Override
	public void handleMessage(Message message) {
		try {
			LinkedBlockingQueue<Reply> holder = pendingReplies.get(message.getJMSCorrelationID());
			if (holder == null) {
				// The request already timed out.
				logger.debug("Dropping reply to unknown request {}", message.getJMSCorrelationID());
				return;
			}
			Object object = com.evleren.panel.lib.communication.util.Utilities.getObjectFromMessage(message);
			if (!(object instanceof Reply)) {
				logger.error("Failed to handle reply: object of unknown type {}", object);
				return;
			}
			holder.offer((Reply) object);
		} catch (JMSException e) {
			logger.error("Failed to handle reply", e);
		} catch (Exception e) {
			logger.error("Failed to retrieve object from message", e);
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
