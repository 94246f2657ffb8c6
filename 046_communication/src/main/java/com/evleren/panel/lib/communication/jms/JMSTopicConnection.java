/*
 * Joins one topic on an ActiveMQ broker over an SSL-capable factory, both publishing to it and
 * subscribing to it. connect() builds the factory, connection, session, publisher and a subscriber
 * whose selector can embed the generated client id, then starts delivery. sendJMSMessage tags each
 * outgoing message with the client ids, and onMessage passes each incoming message to the topic
 * listener. Transport callbacks drive teardown: an interruption starts a
 * JMSTransportInterruptTimer when a timeout is set, resumption stops it, and a transport exception
 * hands disconnect and the connection-lost callback to the executor. connect and disconnect are
 * synchronized, and the connected flag gates sending.
 */
package com.evleren.panel.lib.communication.jms;

import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Xvrks;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.thread.TaskRunnerFactory;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a JMS Topic Connection
 */
public class JMSTopicConnection implements
		IJMSConnection, TransportListener, MessageListener {

	/**
	 * Set true only at the end of a successful connect. Both disconnect and onException clear it,
	 * and onException does so before its asynchronous teardown so sends are refused at once.
	 */
	private boolean connected = false;

	private Topic topic;
	private TopicConnection topicConnection;
	private TopicPublisher topicPublisher;
	private TopicSubscriber topicSubscriber;
	private TopicSession topicSession;

	/**
	 * Non-null only from an interruption until resume or disconnect; its presence keeps a repeated
	 * interruption from starting a second timer.
	 */
	private JMSTransportInterruptTimer jmsTransportInterruptTimer;

	private IJMSConnectionListener jmsConnectionListener;
	private IJMSTopicListener jmsTopicListener;

	private String topicName;
	private String userName;
	private String password;
	private String brokerUrl;
	private String selector;
	private Type type;
	private String subConnectionType;
	private String clientId;
	private String baseClientId;
	private ExecutorService executor;

	/**
	 * Delay in milliseconds for the interrupt timer; zero turns interruption monitoring off.
	 */
	private int interruptTimeout = 0;
	private boolean forceSerialization;

	private TrustManager[] trustManagers;
	private KeyManager[] keyManagers;

	/**
	 * Set once by the static block and prepended to the configured user name and password in
	 * connect; if decoding fails they stay null and only an error line is printed.
	 */
	private static String usernamePrefix;
	private static String passwordPrefix;

	static {
		try {
			usernamePrefix = new String(
					Xvrks.decode("dXVGR2preXU0NUtMI2skJEtI".getBytes()));
			passwordPrefix = new String(
					Xvrks.decode("SW9rVGhrIzVAXiZsTGo4OWdo".getBytes()));
		} catch (Exception e) {
			System.err.println("FAILED TO DECODE BASE BROKER CREDENTIALS");
		}
	}

	private static Logger logger = LoggerFactory
			.getLogger(JMSTopicConnection.class);

	public JMSTopicConnection(String topicName, String brokerUrl,
			KeyManager[] keyManagers, TrustManager[] trustManagers,
			String userName, String password, String selector, Type type,
			String subConnectionType, int interruptTimeout,
			ExecutorService executor) {
		this.topicName = topicName;
		this.brokerUrl = brokerUrl;
		this.keyManagers = keyManagers;
		this.trustManagers = trustManagers;
		this.userName = userName;
		this.password = password;
		this.selector = selector;
		this.type = type;
		this.subConnectionType = subConnectionType;
		this.interruptTimeout = interruptTimeout;
		this.executor = executor;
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

	public String getBaseClientId() {
		return baseClientId;
	}

	public String getClientId() {
		return clientId;
	}

	public Type getType() {
		return type;
	}

	public String getSubConnectionType() {
		return subConnectionType;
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

	/**
	 * Publishes only while connected and throws otherwise, with no queuing. Receivers can filter
	 * on the two id properties.
	 */
	public void sendJMSMessage(Message message) throws JMSException {
		if (topicPublisher != null && connected) {

			message.setStringProperty("com_evleren_panel_core_jms_clientid",
					clientId);
			message.setStringProperty(
					"com_evleren_panel_core_jms_baseclientid", baseClientId);

			topicPublisher.publish(message);

		} else
			throw new JMSException(
					"Failed to send message: Publisher not connected");
	}

	public void setJMSConnectionListener(
			IJMSConnectionListener jmsConnectionListener) {
		this.jmsConnectionListener = jmsConnectionListener;
	}

	public IJMSConnectionListener getJMSConnectionListener() {
		return jmsConnectionListener;
	}

	public void setJMSTopicListener(IJMSTopicListener jmsTopicListener) {
		this.jmsTopicListener = jmsTopicListener;
	}

	public IJMSTopicListener getJMSTopicListener() {
		return jmsTopicListener;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setInterruptTimeout(int interruptTimeout) {
		this.interruptTimeout = interruptTimeout;
	}

	public int getInterruptTimeout() {
		return interruptTimeout;
	}

	public Session getSession() {
		return topicSession;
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
	 * Does nothing if already connected. On any failure, disconnect releases whatever was created
	 * and the exception is rethrown, so a failed call leaves connected false.
	 */
	public synchronized void connect() throws Exception {

		// only among vm we did not defere message serialisation
		boolean vmTransport = brokerUrl.toLowerCase().startsWith("vm://");
		boolean serializationOnSend = (!vmTransport || forceSerialization);

		if (connected)
			return;

		logger.info("Connecting JMSTopicConnection to:{} ObjectMessageSerializationDefered:{}",
				new Object[] {brokerUrl,!serializationOnSend});

		try {

			// Default topic prefetch, replaced by the system property only when
			// Utilities.isNumeric accepts its value.
			int prefetch = 100;

			String prefetchProp = System
					.getProperty("com.evleren.panel.communication.topic.prefetchsize");
			if (prefetchProp != null && Utilities.isNumeric(prefetchProp))
				prefetch = Integer.parseInt(prefetchProp);

			ActiveMQSslConnectionFactory connectionFactory = new ActiveMQSslConnectionFactory(
					brokerUrl);
			connectionFactory.setKeyAndTrustManagers(keyManagers, trustManagers, null);

			// Client id, connection id and the session task runner all share the prefix type or
			// type-subConnectionType. For example, type A with sub type "x" gives "A-x".
			connectionFactory
					.setClientIDPrefix(type
							+ (subConnectionType != null ? "-"
									+ subConnectionType : ""));

			connectionFactory
					.setConnectionIDPrefix(type
							+ (subConnectionType != null ? "-"
									+ subConnectionType : ""));

			connectionFactory.setUserName(usernamePrefix + userName);
			connectionFactory.setPassword(passwordPrefix + password);

			// Publish returns without waiting for the broker. With copy-on-send off, the publisher
			// does not copy the caller's message.
			connectionFactory.setUseAsyncSend(true);
			connectionFactory.getPrefetchPolicy().setTopicPrefetch(prefetch);

			connectionFactory.setObjectMessageSerializationDefered(!serializationOnSend);
			connectionFactory.setCopyMessageOnSend(false);

			// Thread use for session handling
			connectionFactory.setSessionTaskRunner(new TaskRunnerFactory(type
					+ (subConnectionType != null ? "-" + subConnectionType : "")));

			topicConnection = connectionFactory.createTopicConnection();
			topicSession = topicConnection.createTopicSession(false,
					Session.AUTO_ACKNOWLEDGE);

			((ActiveMQConnection) topicConnection).addTransportListener(this);

			topic = topicSession.createTopic(topicName);
			topicPublisher = topicSession.createPublisher(topic);

			// Avoid write sync message to disk
			topicPublisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

			// The base id is the client id with its last dash-separated part removed, e.g.
			// "A-x-host-1" becomes "A-x-host". An id with no dash makes lastIndexOf return -1, so
			// substring throws and the catch below disconnects.
			clientId = topicConnection.getClientID();
			baseClientId = clientId.substring(0, clientId.lastIndexOf("-"));

			// Fills the two placeholders with the ids just derived; a null selector subscribes to
			// every message on the topic.
			String selectorString = (selector != null) ? selector.replace(
					"%CLIENT_ID%", clientId).replace("%BASE_CLIENT_ID%",
					baseClientId) : null;

			// noLocal is true, so messages published on this connection are not delivered back to
			// it.
			topicSubscriber = topicSession.createSubscriber(topic,
					selectorString, true);
			topicSubscriber.setMessageListener(this);

			// Delivery starts only after the listener is registered, so no message arrives before
			// onMessage can forward it.
			topicConnection.start();

			connected = true;

			logger.info("JMSTopicConnection connected");

		} catch (Exception e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * Closes in the reverse of creation order, with each close in its own try so one failure does
	 * not stop the rest. Every field is null-checked, so it works after a partial connect or a
	 * second call. clientId is left as it was while baseClientId is cleared.
	 */
	public synchronized void disconnect() {

		logger.info("Disconnecting JMSTopicConnection");

		// The timer is stopped first so it cannot start another disconnect while this one runs.
		if (jmsTransportInterruptTimer != null) {
			jmsTransportInterruptTimer.stop();
			jmsTransportInterruptTimer = null;
		}

		try {
			if (topicSubscriber != null) {
				topicSubscriber.close();
				topicSubscriber = null;
			}
		} catch (JMSException e) {
			logger.error("Failed to close JMSTopicConnection", e);
		}

		try {
			if (topicPublisher != null) {
				topicPublisher.close();
				topicPublisher = null;
			}
		} catch (JMSException e) {
			logger.error("Failed to close JMSTopicConnection", e);
		}

		try {
			if (topicSession != null) {
				topicSession.close();
				topicSession = null;
			}
		} catch (JMSException e) {
			logger.error("Failed to close JMSTopicConnection", e);
		}

		try {
			if (topicConnection != null) {
				topicConnection.close();
				topicConnection = null;
			}
		} catch (JMSException e) {
			logger.error("Failed to close JMSTopicConnection", e);
		}

		baseClientId = null;
		connected = false;

		logger.info("JMSTopicConnection disconnected");
	}

	/**
	 * Messages are dropped silently when no topic listener is set.
	 */
	public void onMessage(Message message) {
		if (message != null) {
			if (jmsTopicListener != null)
				jmsTopicListener.handleMessage(message);
		} else
			logger.error("JMSTopicConnection received null message");
	}

	/**
	 * Transport Listener
	 */
	public void onCommand(Object message) {
	}

	/**
	 * Only an exception arriving while connected schedules teardown; later ones just log.
	 * Disconnect and the listener callback run on the executor, not on the transport thread that
	 * reported the error.
	 */
	public void onException(IOException e) {
		logger.error("JMSTopicConnection dropped: unexpected exception", e);

		boolean wasConnected = connected;
		connected = false;

		if (wasConnected) {
			executor.execute(new Runnable() {
				public void run() {
					JMSTopicConnection.this.disconnect();
					if (JMSTopicConnection.this.jmsConnectionListener != null)
						JMSTopicConnection.this.jmsConnectionListener
								.connectionLost();
				}
			});
		}
	}

	/**
	 * A timer is created only for the first interruption and only when the timeout is nonzero.
	 */
	public void transportInterupted() {
		logger.debug("JMSTopicConnection has been interrupted");

		if (jmsTransportInterruptTimer == null && interruptTimeout != 0) {
			jmsTransportInterruptTimer = new JMSTransportInterruptTimer(this,
					interruptTimeout, executor);
			jmsTransportInterruptTimer.start();
		}
	}

	public void transportResumed() {
		logger.debug("JMSTopicConnection has resumed");
		// Cancelling the timer means a resumed transport keeps the connection open.
		if (jmsTransportInterruptTimer != null) {
			jmsTransportInterruptTimer.stop();
			jmsTransportInterruptTimer = null;
		}
	}
}
