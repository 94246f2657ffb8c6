/*
 * Wraps an ActiveMQ queue connection that sends one-way messages and synchronous request/reply
 * exchanges, and routes incoming messages by a message-type property. connect() builds the
 * factory, session, producer and consumer. With temporary set, the producer is bound to the named
 * queue and the consumer reads a private temporary reply queue; otherwise the producer has no
 * fixed destination and the consumer reads the named queue. sendAndReceive parks the caller on a
 * one-slot queue keyed by correlation id, which onMessage fills when the matching REPLY arrives.
 * An I/O failure tears the connection down on the executor and notifies the connection listener.
 */
package com.evleren.panel.lib.communication.jms;

import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Xvrks;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.thread.TaskRunnerFactory;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSQueueConnection implements IJMSConnection, MessageListener, TransportListener {
	/**
	 * Set only at the end of a successful connect(); cleared by disconnect() and onException.
	 */
	private boolean connected = false;
	private String userName;
	private String password;
	private Connection connection;
	private Session session;
	private MessageProducer messageProducer;
	/**
	 * Temporary reply queue, created only when temporary is set; used as JMSReplyTo on outgoing
	 * requests.
	 */
	private Destination destination;
	private MessageConsumer messageConsumer;
	/**
	 * Non-null only while a transport interruption is being timed; created in transportInterupted
	 * and dropped on resume or disconnect.
	 */
	private JMSTransportInterruptTimer jmsTransportInterruptTimer;
	private IJMSConnectionListener jmsConnectionListener;
	private IJMSQueueListener jmsQueueListener;
	/**
	 * Maps the correlation id of each sendAndReceive call still waiting to its one-slot reply
	 * holder.
	 */
	private BPConcurrentHashMap<String, LinkedBlockingQueue<Message>> requestRegistry;
	/**
	 * Threads blocked in sendAndReceive, kept so disconnect() can interrupt them.
	 */
	private CopyOnWriteArrayList<Thread> requestThreadRegistry;
	private String queueName;
	private String brokerUrl;
	private String selector;
	private boolean temporary;
	private IJMSConnection.Type type;
	private String subConnectionType;
	private String clientId;
	private String baseClientId;
	private boolean forceSerialization = false;
	/**
	 * Runs the disconnect-and-notify work after an I/O failure and is handed to the interrupt
	 * timer.
	 */
	private ExecutorService executor;
	private int interruptTimeout = 0;
	/**
	 * Milliseconds sendAndReceive waits for a reply.
	 */
	private int requestReplyTimeout = 5000;// 5 seconds
	private TrustManager[] trustManagers;
	private KeyManager[] keyManagers;
	/**
	 * Prepended to userName and password in connect() before they reach the connection factory;
	 * set once by the static initializer.
	 */
	private static String userNamePrefix;
	private static String passwordPrefix;
	private static Logger logger = LoggerFactory.getLogger(JMSQueueConnection.class);

	static {// base credentials obfuscation
		try {
			userNamePrefix = new String(Xvrks.decode("dXVGR2preXU0NUtMI2skJEtI".getBytes()));
			passwordPrefix = new String(Xvrks.decode("SW1rTKnsHcMFQrDsNRs0YXlj".getBytes()));
		} catch (Exception e) {
			// On failure only a message is printed and class loading continues with the prefixes
			// unset.
			System.err.println("FAILED TO DECODE BASE BROKER CREDENTIALS");

		}

	}

	/**
	 * Stores configuration only; the broker is not contacted until connect(). The registries are
	 * created here so they exist before any request.
	 */
	public JMSQueueConnection(String queueName, String brokerUrl, KeyManager[] keyManagers, TrustManager[] trustManagers, String userName, String password,
			String selector, Type type, String subConnectionType, int interruptTimeout, int requestReplyTimeout, boolean temporary, ExecutorService executor) {
		this.queueName = queueName;
		this.brokerUrl = brokerUrl;
		this.keyManagers = keyManagers;
		this.trustManagers = trustManagers;
		this.userName = userName;
		this.password = password;
		this.selector = selector;
		this.type = type;
		this.subConnectionType = subConnectionType;
		this.interruptTimeout = interruptTimeout;
		this.requestReplyTimeout = requestReplyTimeout;
		this.temporary = temporary;
		this.executor = executor;
		this.requestRegistry = new BPConcurrentHashMap<String, LinkedBlockingQueue<Message>>();
		this.requestThreadRegistry = new CopyOnWriteArrayList<Thread>();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setBrokerUrl(String brokerUrl) {
		this.brokerUrl = brokerUrl;
	}

	public String getBrokerUrl() {
		return brokerUrl;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getSelector() {
		return selector;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isForceSerialization() {
		return forceSerialization;
	}

	public void setForceSerialization(boolean forceSerialization) {
		this.forceSerialization = forceSerialization;
	}

	public void setJMSQueueListener(IJMSQueueListener jmsQueueListener) {
		this.jmsQueueListener = jmsQueueListener;
	}

	public IJMSQueueListener getJMSQueueListener() {
		return jmsQueueListener;
	}

	/**
	 * Tags the message with the base client id and the NORMAL type so the receiver's onMessage
	 * routes it to handleMessage. Throws when not connected or after disconnect() has nulled the
	 * producer.
	 */
	public void sendJMSMessage(Message message) throws JMSException {
		// sending
		if (messageProducer != null && connected) {
			// setting metadata
			message.setStringProperty("com.evleren.panel.core.jms.clientid", baseClientId);
			message.setStringProperty("com.evleren.panel.core.messagetype", MessageType.NORMAL.toString());
			// sending
			messageProducer.send(message);
		} else {
			throw new JMSException("Failed to send message: Producer not connected");
		}
	}

	/**
	 * Blocking request/reply. A fresh UUID correlation id keys a one-element queue in
	 * requestRegistry; handleReplyMessage fills it on the consumer thread while the caller waits
	 * up to requestReplyTimeout milliseconds. A timeout raises TimeoutException, and an interrupt
	 * from disconnect() surfaces as InterruptedException from poll.
	 */
	public Message sendAndReceive(Message message) throws JMSException, InterruptedException, TimeoutException {
		// sending
		if (connected) {
			// setting metadata
			String correlationId = UUID.randomUUID().toString();
			// Replies are addressed to the temporary queue that connect() creates when temporary
			// is set.
			message.setJMSReplyTo(destination);
			message.setJMSCorrelationID(correlationId);
			message.setStringProperty("com.evleren.panel.core.jms.clientid", baseClientId);
			message.setStringProperty("com.evleren.panel.core.messagetype", MessageType.REQUEST.toString());
			// creating request
			try {
				LinkedBlockingQueue<Message> messageHolder = new LinkedBlockingQueue<Message>(1);
				// Registered before sending, so even an immediate reply finds its holder instead
				// of being reported as an unknown request.
				requestRegistry.put(correlationId, messageHolder);
				// sending
				messageProducer.send(message);
				// Recorded so disconnect() can interrupt this wait.
				requestThreadRegistry.add(Thread.currentThread());
				Message reply = messageHolder.poll(requestReplyTimeout, TimeUnit.MILLISECONDS);
				if (reply == null) {
					throw new TimeoutException("Failed to retrieve response for request: Request timed out");
				}
				return reply;
			} finally {
				// Runs on every exit, including timeout and interrupt, so a late reply for this id
				// finds no holder and is rejected by handleReplyMessage.
				requestRegistry.remove(correlationId);
				requestThreadRegistry.remove(Thread.currentThread());
			}
		} else {
			throw new JMSException("Failed to send message: not connected");
		}
	}

	public void setJMSConnectionListener(IJMSConnectionListener jmsConnectionListener) {
		this.jmsConnectionListener = jmsConnectionListener;
	}

	public IJMSConnectionListener getJMSConnectionListener() {
		return jmsConnectionListener;
	}

	public void setInterruptTimeout(int timeout) {
		this.interruptTimeout = timeout;
	}

	public int getInterruptTimeout() {
		return interruptTimeout;
	}

	public void setRequestReplyTimeout(int requestReplyTimeout) {
		this.requestReplyTimeout = requestReplyTimeout;
	}

	public int getRequestReplyTimeout() {
		return requestReplyTimeout;
	}

	public String getBaseClientId() {
		return baseClientId;
	}

	public String getClientId() {
		return clientId;
	}

	public IJMSConnection.Type getType() {
		return type;
	}

	public String getSubConnectionType() {
		return subConnectionType;
	}

	public Session getSession() {
		return session;
	}

	public KeyManager[] getKeyManagers() {
		return keyManagers;
	}

	public void setKeyManagers(KeyManager[] keyManagers) {
		this.keyManagers = keyManagers;
	}

	public TrustManager[] getTrustManagers() {
		return trustManagers;
	}

	public void setTrustManagers(TrustManager[] trustManagers) {
		this.trustManagers = trustManagers;
	}

	/**
	 * Synchronized with disconnect() and returns at once if already connected. A JMSException
	 * during setup calls disconnect() to close whatever was created, then is rethrown.
	 */
	public synchronized void connect() throws Exception {
		boolean vmTransport = brokerUrl.toLowerCase().startsWith("vm://");
		boolean serializationOnSend = !vmTransport || forceSerialization;
		if (connected) {
			return;
		}
		logger.info("Connecting JMSQueueConnection to:{} ObjectMessageSerializationDefered:{}", brokerUrl, !serializationOnSend);
		try {
			// parsing prefetch property
			int prefetch = 100;// default 100
			// A numeric system property overrides the queue prefetch of 100; any other value keeps
			// the default.
			String prefetchProp = System.getProperty("com.evleren.panel.communication.queue.prefetchsize");
			if (prefetchProp != null && Utilities.isNumeric(prefetchProp)) {
				prefetch = Integer.parseInt(prefetchProp);
			}
			// creating connection
			ActiveMQSslConnectionFactory connectionFactory = new ActiveMQSslConnectionFactory(brokerUrl);
			connectionFactory.setKeyAndTrustManagers(keyManagers, trustManagers, null);
			// Prefix is the type name plus an optional "-subtype", e.g. CLIENT with sub-type "ui"
			// gives "CLIENT-ui".
			connectionFactory.setClientIDPrefix(type + (subConnectionType != null ? "-" + subConnectionType : ""));
			connectionFactory.setConnectionIDPrefix(type + (subConnectionType != null ? "-" + subConnectionType : ""));
			connectionFactory.setUserName(userNamePrefix + userName);
			connectionFactory.setPassword(passwordPrefix + password);
			connectionFactory.setUseAsyncSend(true);
			connectionFactory.getPrefetchPolicy().setQueuePrefetch(prefetch);
			connectionFactory.setObjectMessageSerializationDefered(!serializationOnSend);
			// With copy-on-send off, ActiveMQ sends the caller's message object itself rather than
			// a copy.
			connectionFactory.setCopyMessageOnSend(false);
			connectionFactory.setSessionTaskRunner(new TaskRunnerFactory(type + (subConnectionType != null ? "-" + subConnectionType : "")));
			connection = connectionFactory.createConnection();
			// A non-transacted, auto-acknowledge session shared by the producer and the consumer.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// adding transport listener
			((ActiveMQConnection) connection).addTransportListener(this);
			// creating producer
			Destination destination = session.createQueue(queueName);
			// The local destination shadows the field. With temporary set, the producer is fixed
			// to the named queue; otherwise it is unbound, so the destination is chosen on each
			// send.
			messageProducer = session.createProducer(temporary ? destination : null);
			messageProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			// creating temporary reply queue if producer temporary
			if (temporary) {
				this.destination = session.createTemporaryQueue();
			}
			// creating consumer
			clientId = connection.getClientID();
			// For example, "CLIENT-ui-abc-1" gives "CLIENT-ui-abc". The base id is stamped on
			// outgoing messages and replaces %CLIENT_ID% in the selector.
			baseClientId = clientId.substring(0, clientId.lastIndexOf("-"));
			String selectorString = selector != null ? selector.replace("%CLIENT_ID%", baseClientId) : null;
			// The final true is noLocal, so messages sent on this connection are not delivered
			// back to it. With temporary set it listens on the reply queue, otherwise on the named
			// queue.
			messageConsumer = session.createConsumer(temporary ? this.destination : destination, selectorString, true);
			messageConsumer.setMessageListener(this);
			// starting connection
			connection.start();
			connected = true;
			logger.info("JMSQueueConnection connected");
		} catch (JMSException e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * Closes the timer, consumer, producer, session and connection in that order, each in its own
	 * try so one failure does not stop the rest. Each resource is null-checked and nulled, so
	 * repeated calls do nothing more.
	 */
	public synchronized void disconnect() {
		logger.info("Disconnecting JMSQueueConnection");
		// stopping jmsTransportInterruptTimer
		if (jmsTransportInterruptTimer != null) {
			jmsTransportInterruptTimer.stop();
			jmsTransportInterruptTimer = null;
		}
		// closing messageConsumer
		try {
			if (messageConsumer != null) {
				messageConsumer.close();
				messageConsumer = null;
			}
		} catch (JMSException e) {
			logger.error("Failed to close JMSQueueConnection", e);
		}
		// closing messageProducer
		try {
			if (messageProducer != null) {
				messageProducer.close();
				messageProducer = null;
			}
		} catch (JMSException e) {
			logger.error("Failed to close JMSQueueConnection", e);
		}
		// closing session
		try {
			if (session != null) {
				session.close();
				session = null;
			}
		} catch (JMSException e) {
			logger.error("Failed to close JMSQueueConnection", e);
		}
		// closing connection
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (JMSException e) {
			logger.error("Failed to close JMSQueueConnection", e);
		}
		// clearing the request registry
		requestRegistry.clear();
		// interrupting all threads waiting for reply
		for (Thread thread : requestThreadRegistry) {
			// Waiting sendAndReceive callers wake with InterruptedException, and their finally
			// blocks also remove their entries.
			thread.interrupt();
		}
		requestThreadRegistry.clear();
		// Cleared so the next connect() derives it from the new client id.
		baseClientId = null;
		connected = false;
		logger.info("JMSQueueConnection disconnected");
	}

	/**
	 * Runs on the session's delivery thread. A missing or unknown type property, or a handler
	 * failure, is logged and the message dropped.
	 */
	@Override
	public void onMessage(Message message) {
		if (message != null) {
			try {
				MessageType messageType = getMessageType(message);
				switch (messageType) {
				case REQUEST:
					handleRequestMessage(message);
					break;
				case REPLY:
					handleReplyMessage(message);
					break;
				case NORMAL:
					handleNormalMessage(message);
					break;
				}
			} catch (Exception e) {
				logger.error("Failed to handle message", e);
			}
		} else {
			logger.error("JMSQueueConnection received null message");
		}
	}

	/**
	 * Called by the transport on I/O failure. connected is cleared at once so sends fail
	 * immediately. Teardown and connectionLost run on the executor only if the connection was up,
	 * so repeated failures notify only once until the next connect().
	 */
	@Override
	public void onException(IOException e) {
		logger.error("JMSQueueConnection dropped: unexpected exception", e);
		boolean wasConnected = connected;
		connected = false;
		if (wasConnected) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					disconnect();
					if (jmsConnectionListener != null) {
						jmsConnectionListener.connectionLost();
					}
				}
			});
		}
	}

	/**
	 * Starts at most one timer per interruption and none when interruptTimeout is 0;
	 * transportResumed cancels it.
	 */
	@Override
	public void transportInterupted() {
		logger.debug("JMSQueueConnection has been interrupted");
		if (jmsTransportInterruptTimer == null && interruptTimeout != 0) {
			jmsTransportInterruptTimer = new JMSTransportInterruptTimer(this, interruptTimeout, executor);
			jmsTransportInterruptTimer.start();
		}
	}

	@Override
	public void transportResumed() {
		logger.debug("JMSQueueConnection has resumed");
		if (jmsTransportInterruptTimer != null) {
			jmsTransportInterruptTimer.stop();
			jmsTransportInterruptTimer = null;
		}
	}

	@Override
	public void onCommand(Object command) {
	}

	/**
	 * Reads the type property written by the send paths; valueOf throws IllegalArgumentException
	 * for an unknown value, which onMessage logs.
	 */
	private MessageType getMessageType(Message message) throws JMSException {
		String messageTypeString = null;
		if ((messageTypeString = message.getStringProperty("com.evleren.panel.core.messagetype")) == null) {
			throw new JMSException("No message type property found");
		} else {
			return MessageType.valueOf(messageTypeString);
		}
	}

	private void handleNormalMessage(Message message) {
		if (jmsQueueListener != null) {
			jmsQueueListener.handleMessage(message);
		}
	}

	/**
	 * The reply carries the request's correlation id and the REPLY type and goes to the request's
	 * JMSReplyTo, where the requester's handleReplyMessage matches it. If there is no listener or
	 * it returns null, nothing is sent and the requester times out.
	 */
	private void handleRequestMessage(Message message) throws JMSException {
		if (jmsQueueListener != null) {
			Message reply = jmsQueueListener.handleRequestMessage(message);
			if (reply != null) {
				reply.setStringProperty("com.evleren.panel.core.jms.clientid", baseClientId);
				reply.setStringProperty("com.evleren.panel.core.messagetype", MessageType.REPLY.toString());
				reply.setJMSCorrelationID(message.getJMSCorrelationID());
				messageProducer.send(message.getJMSReplyTo(), reply);
			}
		}
	}

	/**
	 * Hands the reply to the waiting sendAndReceive. offer fails when the one-slot holder is
	 * already full, e.g. on a duplicate reply, and a reply after timeout finds no entry. Both
	 * cases throw, and onMessage logs them.
	 */
	private void handleReplyMessage(Message message) throws JMSException {
		LinkedBlockingQueue<Message> messageHolder = null;
		if ((messageHolder = requestRegistry.get(message.getJMSCorrelationID())) != null) {
			if (!messageHolder.offer(message)) {
				throw new JMSException("Message could not be attached to request");
			}
		} else {
			throw new JMSException("Request with id " + message.getJMSCorrelationID() + " does not exist");
		}
	}

	/**
	 * Stored in the message-type property with toString and read back with valueOf.
	 */
	private static enum MessageType {
		REQUEST, REPLY, NORMAL;
	}
}
