/*
 * Publishes a model to remote consumers over a JMS topic named after the model's key. Once
 * connected, each tracker opens a session and listens for request messages only. It then
 * broadcasts a registration holding the model and its own connection id. Each later request is
 * answered with a reply addressed by the requester's id. Model events are sent as they fire while
 * connected, and shutdown broadcasts an unregistration before closing the session, with connection
 * callbacks reopening and closing it across reconnects.
 */
package com.evleren.panel.lib.communication.jms.mtl;

import com.evleren.panel.lib.communication.api.ConnectionListener;
import com.evleren.panel.lib.communication.jms.JMSSessionService;
import com.evleren.panel.lib.communication.mtl.AbstractModelPublisher;
import com.evleren.panel.lib.communication.mtl.ModelEvent;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelRegisteredEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelRequest;
import com.evleren.panel.lib.communication.mtl.api.ModelUnregisteredEvent;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSModelPublisher extends AbstractModelPublisher {
	private static Logger logger = LoggerFactory.getLogger(JMSModelPublisher.class);
	private final JMSSessionService sessionService;
	
	public JMSModelPublisher(JMSSessionService sessionService) {
		this.sessionService = sessionService;
		logger.info("Initializing new JMSModelPublisher");
	}
	
	@Override
	protected ModelTracker newModelTracker(String key, Model model) {
		return new ModelTracker(key, model);
	}

	private class ModelTracker extends AbstractModelPublisher.ModelTracker implements MessageListener, ConnectionListener {
		private Session session;
		private MessageConsumer consumer;
		private MessageProducer producer;

		public ModelTracker(String key, Model model) {
			super(key, model);
		}	
		
		@Override
		public void init() {
			// Registering first lets a connection that comes up later open the session through
			// onConnected.
			sessionService.addConnectionListener(this);
			if(sessionService.isConnected()) {
				initialize();
			}
		}

		private void initialize() {
			try {
				session = sessionService.openSession();
				Topic topic = session.createTopic("com.evleren.panel.mtl.event-" + key);
				// Only requests reach this listener, so the registrations, replies and events this
				// tracker publishes on the same topic are not consumed back.
				consumer = session.createConsumer(topic, "mtlMessageType = 'request'");
				consumer.setMessageListener(this);
				producer = session.createProducer(topic);
				// The broadcast lets consumers already subscribed to the topic load the model
				// without sending a request.
				sendRegistrationMessage(null);
			} catch (JMSException e) {
				// A session opened before the failure is closed so it does not stay open after the
				// failed setup.
				if(session != null) {
					try {
						session.close();
					} catch (JMSException e1) {
						logger.error("Exception closing JMS Session: ", e1);
					}
				}
				throw new RuntimeException(e);
			}
		}

		@Override
		protected synchronized void fireModelEvent(ModelEvent event) {
			// While disconnected, the event is neither sent nor queued; after a reconnect,
			// initialize broadcasts the whole model again.
			if(sessionService.isConnected()) {
				try {
					ObjectMessage msg = session.createObjectMessage(event);
					msg.setStringProperty("mtlMessageType", "modelEvent");
					// The version is copied into a message property, where JMS selectors and
					// receivers can read it without deserializing the body.
					msg.setLongProperty("mtlVersion", event.getVersion());
					msg.setBooleanProperty("cxpanel.mo_shortcut", true);
					msg.setBooleanProperty("cxpanel.mo_cache", true);
					producer.send(msg);
				} catch (JMSException e) {
					throw new RuntimeException(e);
				} 
			}
		}
		
		@Override
		protected void doShutdown() {
			if(sessionService.isConnected()) {
				try { 
					// Sent before uninitialize closes the session, since the producer belongs to
					// that session.
					ObjectMessage msg = session.createObjectMessage(new ModelUnregisteredEvent(key, model));
					msg.setStringProperty("mtlMessageType", "unregistration");
					msg.setBooleanProperty("cxpanel.mo_shortcut", true);
					msg.setBooleanProperty("cxpanel.mo_cache", true);
					producer.send(msg);
				} catch (JMSException e) {
					logger.error("Exception unregistering model @ {}: ", key, e);
				}
			}
			uninitialize();
			sessionService.removeConnectionListener(this);
		}

		private void uninitialize() {
			try {
				if(sessionService.isConnected()) {
					session.close();
				}
			} catch (JMSException e) {
				logger.error("Exception closing JMS session: ", e);
			}
		}

		@Override
		public synchronized void onMessage(Message msg) {
			try {
				ObjectMessage objMsg = (ObjectMessage)msg;
				ModelRequest request = (ModelRequest) objMsg.getObject();
				// A request for another key is rejected; the exception is logged by the catch
				// below and no reply is sent.
				if(!request.getModelTransportKey().equals(key)) {
					throw new IllegalStateException("Received request for model on wrong topic: "+request.getModelTransportKey());
				}
				
				logger.debug("Pushing model @ {} to {}", key, msg.getStringProperty("requesterId"));
				// The requester's id is echoed back, which is what lets the reply pass that
				// consumer's selector.
				sendRegistrationMessage(msg.getStringProperty("requesterId"));
			} catch (Exception e) {
				logger.error("Exception handling message in model tracker@{}: {}", new Object[] {key, msg, e});
			}
		}		

		// without a requester id the registration is broadcast, otherwise it is a reply to that requester
		private void sendRegistrationMessage(String requesterId) throws JMSException {
			ModelRegisteredEvent event = new ModelRegisteredEvent(key, model, getConnectionId());
			ObjectMessage msg = session.createObjectMessage(event);
			// Registrations and replies set this flag to false, while events, requests and
			// unregistrations set it to true.
			msg.setBooleanProperty("cxpanel.mo_shortcut", false);
			msg.setBooleanProperty("cxpanel.mo_cache", true);
			if(requesterId == null) {
				msg.setStringProperty("mtlMessageType", "registration");
			} else {
				msg.setStringProperty("mtlMessageType", "reply");
				msg.setStringProperty("requesterId", requesterId);
			}
			producer.send(msg);
		}
		
		private String getConnectionId() {
			if(session != null) {
				// The cast to the ActiveMQ session reaches the connection id, which consumers
				// compare with RemoveInfo advisories to notice this publisher's connection
				// closing.
				ActiveMQSession aSession = (ActiveMQSession)session;
				return aSession.getConnection().getConnectionInfo().getConnectionId().getValue();
			} else {
				// With a null id, consumers set up no advisory listener for this publisher.
				return null;
			}
		}
		
		@Override
		public void onConnected() {
			initialize();
		}

		@Override
		public void onDisconnected() {
			uninitialize();
		}
	}
}
