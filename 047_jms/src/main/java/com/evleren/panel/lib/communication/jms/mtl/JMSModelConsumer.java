/*
 * Keeps a local copy of a remote model for each key by listening on a JMS topic named after that
 * key. On connect, each tracker opens a session and subscribes with a selector. It then sends a
 * request carrying a fresh requester id. The publisher's reply, or a later registration, supplies
 * the model and the publisher's connection id. Events that arrive earlier are buffered and
 * replayed once a model loads. An unregistration, or a broker advisory that the publisher's
 * connection was removed, clears the model, while disconnect and shutdown also close the session.
 */
package com.evleren.panel.lib.communication.jms.mtl;

import com.evleren.panel.lib.communication.api.ConnectionListener;
import com.evleren.panel.lib.communication.jms.JMSSessionService;
import com.evleren.panel.lib.communication.mtl.AbstractModelConsumer;
import com.evleren.panel.lib.communication.mtl.ModelEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelRegisteredEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.RemoveInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSModelConsumer extends AbstractModelConsumer<JMSModelConsumer.ModelTracker> {
	class ModelTracker extends AbstractModelConsumer.ModelTracker implements MessageListener, ConnectionListener {
        private static final long serialVersionUID = -8362147720545497106L;
		private Session session;
		private MessageConsumer consumer;
		private MessageProducer producer;
		private MessageConsumer advisoryConsumer;
        private String publisherConnectionId;
        /**
         * Holds messages that arrive while no model is loaded; initialize creates a fresh list, so
         * anything buffered before a reconnect is dropped.
         */
        private List<Message> msgBuffer;
		
		public ModelTracker(String key) {
			super(key);
		}
		
		@Override
		protected synchronized void init() {
			logger.info("Initting @ {}", key);
			// Registering before the connected check lets a connection that comes up later start
			// the tracker through onConnected.
			sessionService.addConnectionListener(this);
			if(sessionService.isConnected()) {
				initialize();
			}
		}
		
		private void initialize() {
			msgBuffer = new LinkedList<Message>();
			// Each initialize makes a new id, so after a reconnect, replies addressed to an
			// earlier request no longer pass the selector.
			final String requesterId = UUID.randomUUID().toString();
			// Apart from the broadcast types, only replies carrying this tracker's own id are
			// delivered; replies for other consumers and all request messages are filtered out.
			String selector = "mtlMessageType = 'registration' OR mtlMessageType = 'unregistration' OR mtlMessageType = 'modelEvent' OR (mtlMessageType = 'reply' AND requesterId = '"+requesterId+"')";
			try {
				session = sessionService.openSession();
				Topic topic = session.createTopic("com.evleren.panel.mtl.event-" + key);
				// The consumer exists before the request is sent, so the publisher's reply on this
				// non-durable topic has a subscriber to reach.
				consumer = session.createConsumer(topic, selector);
				consumer.setMessageListener(this);
				producer = session.createProducer(topic);
				ObjectMessage msg = session.createObjectMessage(new ModelRequest(key));
				msg.setStringProperty("mtlMessageType", "request");
				msg.setStringProperty("requesterId", requesterId);
				msg.setBooleanProperty("cxpanel.mo_shortcut", true);
				msg.setBooleanProperty("cxpanel.mo_cache", true);
				producer.send(msg);
				logger.debug("{}: Requesting model @ {}", System.identityHashCode(this), key);
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		}
		
		@Override
		protected void doShutdown() {
			uninitialize();
			sessionService.removeConnectionListener(this);
		}
		
		private void uninitialize() {
			// Clearing the model means any event delivered before the next reply or registration
			// is buffered rather than applied.
			setModel(null);
			tearDownAdvisoryListener();
			try {
				// The close is skipped when the connection is already gone, as it is when
				// onDisconnected calls this.
				if(sessionService.isConnected()) {
					session.close();
				}
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public synchronized void onMessage(Message msg) {
			try {
				logger.debug("{}: Received message: {}", System.identityHashCode(this), msg);
				if(!(msg instanceof ObjectMessage)) {
					logger.error("Unknown message type: {}", msg.getClass());
					return;
				}
				ObjectMessage objMsg = (ObjectMessage)msg;
				// Without a model, replies and registrations load it, unregistrations are ignored,
				// and every other type, such as model events, waits in the buffer.
				if(getModel() == null) {
					if("reply".equals(msg.getStringProperty("mtlMessageType")) || "registration".equals(msg.getStringProperty("mtlMessageType"))) {
						logger.debug("{}: Loading model @ {}", System.identityHashCode(this), key);
						loadModel(objMsg);
						// replay events that arrived before the model was available
						List<Message> buffered = new LinkedList<Message>(msgBuffer);
						msgBuffer.clear();
						for(Message m : buffered) {
							onMessage(m);
						}
					} else if(!"unregistration".equals(msg.getStringProperty("mtlMessageType"))) {
						logger.debug("\tStoring message until later, because we don't have a model yet.");
						msgBuffer.add(msg);
					}
				} else {
					if("unregistration".equals(msg.getStringProperty("mtlMessageType"))) {
						setModel(null);
						tearDownAdvisoryListener();
					} else if("reply".equals(msg.getStringProperty("mtlMessageType")) || "registration".equals(msg.getStringProperty("mtlMessageType"))) {
						loadModel(objMsg);
					} else {
						// Any type other than unregistration, reply or registration is read as a
						// ModelEvent; a failed cast is logged by the catch below.
						ModelEvent event = (ModelEvent) objMsg.getObject();
						handleModelEvent(event);
					}
				}
			} catch(Exception e) {
				// Errors are logged and not rethrown, so a bad message leaves the tracker's state
				// as it was before that message.
				logger.error("Exception handling message: ", e);
			}
		}
		
		// takes the model and its publisher from a registration or reply
		private void loadModel(ObjectMessage objMsg) throws JMSException {
			ModelRegisteredEvent event = (ModelRegisteredEvent) objMsg.getObject();
			setModel(event.getModel());
			publisherConnectionId = event.getPublisherConnectionId();
			setupAdvisoryListener();
		}
		
		// drops the model when the publisher's connection goes away; an open advisory consumer is
		// kept, as it reads the publisher's id when a message comes, and setting a new listener from
		// this session's own delivery can hang the session
		private void setupAdvisoryListener() throws JMSException {
        	logger.debug("{}: Setting up advisory listener for connection id: {}", key, publisherConnectionId);
        	if(publisherConnectionId != null && advisoryConsumer == null) {
	    		advisoryConsumer = session.createConsumer(AdvisorySupport.CONNECTION_ADVISORY_TOPIC);
	        	advisoryConsumer.setMessageListener(new javax.jms.MessageListener() {                
		    		public void onMessage(Message msg) { 
		    			try {
			    			ActiveMQMessage aMsg = (ActiveMQMessage)msg;
			                if (aMsg.getDataStructure() instanceof RemoveInfo) { 
			                    RemoveInfo remove = (RemoveInfo)aMsg.getDataStructure();
			                    // On the connection advisory topic, a RemoveInfo names the closed
			                    // connection, and its id is compared with the one the publisher
			                    // sent in its registration.
			                    String connectionId = ((ConnectionId)remove.getObjectId()).getValue();
			                    if(connectionId.equals(publisherConnectionId)) {
			                    	logger.info("{}: Received advisory message indicating that publisher shut down.", key);
			                    	setModel(null);
			                    	tearDownAdvisoryListener();
			                    }
			                }
		    			} catch(Exception e) {
		    				logger.error("Exception handling advisory message: ", e);
		    			}
		    		} 
	        	});
        	}
		}
		
		private void tearDownAdvisoryListener() {
			// The consumer is closed only while connected, but the field is cleared either way, so
			// the next loaded model creates a new advisory consumer.
			if(advisoryConsumer != null && sessionService.isConnected()) {
				try {
					advisoryConsumer.close();
				} catch (JMSException e) {
					logger.error("Exception closing advisory consumer: ", e);
				}
			}
			advisoryConsumer = null;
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
	
	private static final Logger logger = LoggerFactory.getLogger(JMSModelConsumer.class); 
	private final JMSSessionService sessionService;
	
	public JMSModelConsumer(JMSSessionService sessionService) {		
		this.sessionService = sessionService;
	}

	@Override
	protected ModelTracker newModelTracker(String key) {
		return new ModelTracker(key);
	}
}
