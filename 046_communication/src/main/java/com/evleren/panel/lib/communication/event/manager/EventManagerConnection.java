package com.evleren.panel.lib.communication.event.manager;

import com.evleren.panel.lib.communication.event.api.Event;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.jms.IJMSTopicListener;
import com.evleren.panel.lib.communication.jms.JMSTopicConnection;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Xvrks;

import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Event Manager Connection. 
 * <p> 
 * This utility class simplifies the listening for event messages across the JMS bus. 
 * <p>
 * Once instantiated event listeners can be added and removed per event id.
 * <p>
 * It is possible to set a filter on a message property so that messages are discarded before
 * being de-serialized. For this, the following needs to be set:
 * <p>
 * - setDeserializationFilterKey
 * <p>
 * - addDeserializationFilterValue (from 0 up)
 * <p>
 * 
 * See also {@link com.evleren.panel.lib.communication.util.CommunicationManager CommunicationManager}.
 *
 */
public class EventManagerConnection implements IJMSConnectionListener, IJMSTopicListener {
	private JMSTopicConnection eventTopic;

	private IJMSConnectionListener connectionListener;

	private String customFilter;
	private String deserializationFilterKey;	
	private Set<String> deserializationFilterValues;
	private boolean forceSerialization;
	private BPConcurrentHashMap<String, CopyOnWriteArraySet<IEventListener>> eventListeners;
	
	private static String keyStoreName;
	private static String keyStorePassword;
	private static String trustStoreName;
	private static String trustStorePassword;
	
	static {
		try {
			keyStoreName = new String(Xvrks.decode("Y2xpZW50Lmtz"));
			keyStorePassword = new String(Xvrks.decode("NDWxGCfluXJio6EwC1OiRb=="));
			trustStoreName = new String(Xvrks.decode("Y2xpZW50LnRz"));
			trustStorePassword = new String(Xvrks.decode("OGqnl8QQS9F3J3uvo3qA"));
		} catch (Exception e) {
			System.err.println("FAILED TO DECODE CLIENT BROKER SSL INFO");		
		}		
	}

	private static Logger logger = LoggerFactory.getLogger(EventManagerConnection.class);

	/**
     * Constructs an Event manager connection instance
     * 
     * @param transportType   communication transport to use (e.g. TCP, VM)
     * @param tcpHost 		  broker host to connect to (not used if using VM transport)
     * @param tcpPort 		  broker port to connect to (not used if using VM transport)
     * @param eventTopicName  topic for event message traffic
     * @param clientId		  client id 
     * @param type 			  connection type
     * @param username        user name
     * @param password        password
     * @param customFilter    additional selector expression appended to the message selector (may be null)
     * @param executor		  executor service passed to the topic connection
     */

	public EventManagerConnection(CommunicationManager.TransportType transportType, String tcpHost, int tcpPort, String eventTopicName, String clientId, IJMSConnection.Type type,
			String username, String password, String customFilter, ExecutorService executor) {
		
		this.customFilter = customFilter;
		this.deserializationFilterValues = new CopyOnWriteArraySet<String>();
		forceSerialization = false;
		String brokerUrl;
		if (transportType == CommunicationManager.TransportType.VM) {
			brokerUrl = "vm://com.evleren.panel.broker?create=false&waitForStart=10000";
		} else {
			brokerUrl = "tcp://" + tcpHost + ":" + tcpPort;
		}

		eventTopic = new JMSTopicConnection(eventTopicName, brokerUrl, null, null, username, password, null, type,
				clientId, 1000, executor);

		eventTopic.setJMSConnectionListener(this);
		eventTopic.setJMSTopicListener(this);
		eventListeners = new BPConcurrentHashMap<String, CopyOnWriteArraySet<IEventListener>>();
	}

	/**
     * Get de-serialization filter key
     * 
     * @return de-serialization filter key
     */
	public String getDeserializationFilterKey() {
		return deserializationFilterKey;
	}

	/**
     * Set de-serialization filter key: this is the message property that is checked against the
     * filter values before an incoming event message is de-serialized
     * 
     * @param deserializationFilterKey de-serialization filter key
     */
	public void setDeserializationFilterKey(String deserializationFilterKey) {
		this.deserializationFilterKey = deserializationFilterKey;
	}

	/**
     * Add a de-serialization filter value: messages whose filter property has one of these values are accepted
     * 
     * @param deserializationFilterValue de-serialization filter value
     */
	public void addDeserializationFilterValue(String deserializationFilterValue) {
		deserializationFilterValues.add(deserializationFilterValue);
	}

	/**
     * Remove a de-serialization filter value: messages whose filter property has this value are no longer accepted
     * 
     * @param deserializationFilterValue de-serialization filter value
     */
	public void removeDeserializationFilterValue(String deserializationFilterValue) {
		deserializationFilterValues.remove(deserializationFilterValue);
	}

	/**
     * Set connection listener
     * 
     * @param connectionListener connection listener
     */
	public void setConnectionListener(IJMSConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	/**
     * Get connection listener
     * 
     * @return connection listener
     */
	public IJMSConnectionListener getConnectionListener() {
		return connectionListener;
	}
	
	/**
     * Check if connected to JMS broker
     * 
     * @return true if connected, false otherwise
     */
	public boolean isConnected() {
		return eventTopic.isConnected();
	}

	/**
     * Get value of forceSerialization flag.
     * 
     * @return forceSerialization
     */
	public boolean isForceSerialization() {
		return forceSerialization;
	}

	/**
     * Set forceSerialization flag value, which is passed on to the topic connection.
     * 
     * @param forceSerialization
     */
	public void setForceSerialization(boolean forceSerialization) {
		this.forceSerialization = forceSerialization;
		eventTopic.setForceSerialization(forceSerialization);
	}

	/**
     * Add an event listener to receive events delivered to the event topic associated with the event id provided
     * 
     * @param eventId event id
     * @param listener event listener
     */
	public void addEventListener(String eventId, IEventListener listener) {
		synchronized (eventListeners) {
			CopyOnWriteArraySet<IEventListener> idListenerGroup = null;
			if ((idListenerGroup = eventListeners.get(eventId)) == null) {
				idListenerGroup = new CopyOnWriteArraySet<IEventListener>();
				eventListeners.put(eventId, idListenerGroup);
			}
			idListenerGroup.add(listener);
		}
	}

	/**
     * Remove an event listener previously registered for the event id provided
     * 
     * @param eventId event id
     * @param listener event listener
     */
	public void removeEventListener(String eventId, IEventListener listener) {
		synchronized (eventListeners) {
			CopyOnWriteArraySet<IEventListener> idListenerGroup = null;
			if ((idListenerGroup = eventListeners.get(eventId)) != null) {
				idListenerGroup.remove(listener);
				if (idListenerGroup.isEmpty()) {
					eventListeners.remove(eventId);
				}
			}
		}
	}

	/**
	 * Starts the Event Manager Connection
	 * This connects the event manager to the JMS bus
     * 
     * @throws Exception
     */
	public synchronized void connect() throws Exception {
		logger.info("Starting EventManagerConnection");
		
		String selector = "((" 
				+ "com_evleren_panel_core_event_clientid" 	  + " = 'all' OR " + "com_evleren_panel_core_event_clientid" 	   + " = '%CLIENT_ID%') AND (" 
				+ "com_evleren_panel_core_event_baseclientid"+ " = 'all' OR " + "com_evleren_panel_core_event_baseclientid"  + " = '%BASE_CLIENT_ID%'))"
				+ (customFilter != null ? " " + customFilter : "") ;

		eventTopic.setSelector(selector);
		// Only the SSL transport uses the broker keystores.
		if (eventTopic.getBrokerUrl().startsWith("ssl://")) {
			eventTopic.setKeyManagers(Utilities.getKeyManagers(keyStoreName, keyStorePassword, keyStorePassword, getClass()));
			eventTopic.setTrustManagers(Utilities.getTrustManagers(trustStoreName, trustStorePassword,getClass()));
		}

		eventTopic.connect();

		logger.info("EventManagerConnection started");
	}

	/**
	 * Stops the Event Manager Connection
	 * This disconnects the event manager from the JMS bus
     */
	public synchronized void disconnect() {
		logger.info("Stopping EventManagerConnection");

		eventTopic.disconnect();

		logger.info("EventManagerConnection stopped");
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

	@Override
	public void handleMessage(Message message) {
		logger.debug("Event received {}", message);
		// Check if a de-serialization filter has been set. If it has, then we 
		// need to check if the incoming string property matches one of the values
		// in the filter list. If it does not then ignore this message.
		// This avoids de-serializing messages that would be discarded anyway
		try {
			if (deserializationFilterKey != null) {
				String value = message.getStringProperty(deserializationFilterKey);
				if ((value == null) || (!deserializationFilterValues.contains(value))) {
					logger.debug("Blocking event due to de-serialization filter");			
					return;
				}								
			}
		} catch (JMSException je) {
			logger.error("Failed to check de-serialization filter", je);
			return;
		}
		
		Hashtable<String, String> messageProperties = null;
		try {
			messageProperties = getMessageProperties(message);
		} catch (JMSException e) {
			logger.error("Failed to handle request", e);
			return;
		}
		
		CopyOnWriteArraySet<IEventListener> idListenerGroup = null;
		if ((idListenerGroup = eventListeners.get(messageProperties.get("com_evleren_panel_core_event_id"))) != null) {
			Object object = null;
			try {
				object = com.evleren.panel.lib.communication.util.Utilities.getObjectFromMessage(message);
			} catch (Exception e) {
				logger.error("Failed to retrieve object from message", e);				
				return;
			}
			if (object == null) {
				logger.error("Failed to retrieve object from message: null object");				
				return;
			}
			if (!(object instanceof Event)) {
				logger.error("Failed to handle request: object of unknown type");			
				return;
			}
			Event event = (Event)object;

			for (IEventListener listener : idListenerGroup) {
				try {
					listener.handleEvent(messageProperties.get("com_evleren_panel_core_jms_clientid"), 
										messageProperties.get("com_evleren_panel_core_jms_baseclientid"), event);					
				} catch (Exception e) {
					logger.error("Unexpected exception occurred while dispatching event", e);
				}
			}
		}
	}

	private Hashtable<String, String> getMessageProperties(Message message) throws JMSException {
		String [] propertyKeys = new String [] {"com_evleren_panel_core_event_id", "com_evleren_panel_core_jms_clientid",
				"com_evleren_panel_core_jms_baseclientid"};		
		Hashtable<String, String> returnVal = new Hashtable<String, String>();
		for (String key : propertyKeys) {
			String val = message.getStringProperty(key);
			if (val == null) {
				throw new JMSException("Property " + key + " not found");
			}
			returnVal.put(key, val);			
		}
		return returnVal;
	}
}
