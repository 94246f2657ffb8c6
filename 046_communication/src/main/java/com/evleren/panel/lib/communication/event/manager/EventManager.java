package com.evleren.panel.lib.communication.event.manager;

import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.event.api.Event;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.jms.JMSTopicConnection;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Xvrks;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Event Manager. 
 * <p> 
 * This utility class simplifies the sending of event messages across the JMS bus. In order to
 * receive event messages, the clients need to utilize an instance of the {@link com.evleren.panel.lib.communication.event.manager.EventManagerConnection EventManagerConnection}
 * class to establish an event listener on a topic (event id) 
*/

public class EventManager implements IJMSConnectionListener
{
	private JMSTopicConnection eventTopic;
	private IJMSConnectionListener connectionListener;
	private CommunicationManager.TransportType transportType;
	
	private boolean forceSerialization;
	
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
	
	private static Logger logger = LoggerFactory.getLogger(EventManager.class);

	/**
     * Constructs an Event manager instance
     * 
     * @param transportType   communication transport to use (e.g. TCP, VM)
     * @param tcpHost 		  broker host to connect to (not used if using VM transport)
     * @param tcpPort 		  broker port to connect to (not used if using VM transport)
     * @param eventTopicName  topic for event message traffic
     * @param clientId		  client id 
     * @param type 			  connection type
     * @param username        user name
     * @param password        password
     * @param executor		  executor service passed to the topic connection
     */
	public EventManager(CommunicationManager.TransportType transportType, String tcpHost, int tcpPort, String eventTopicName, String clientId, 
						IJMSConnection.Type type, String username, String password, ExecutorService executor) {
		this.transportType = transportType;
		forceSerialization = false;
		String brokerUrl;
		if (this.transportType == CommunicationManager.TransportType.VM) {
			brokerUrl = "vm://com.evleren.panel.broker?create=false&waitForStart=10000";
		} else {
			brokerUrl = "tcp://" + tcpHost + ":" + tcpPort;						
		}
		eventTopic = new JMSTopicConnection(eventTopicName, brokerUrl, null, null, username, password, null,
				type, clientId, 1000, executor);
		eventTopic.setJMSConnectionListener(this);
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
     * Get clientId for this Event Manager
     * 
     * @return clientId
     */
	public String getClientId() {
		return eventTopic.getClientId();
	}
	
	/**
     * Get base clientId for this Event Manager
     * 
     * @return base clientId
     */
	public String getBaseClientId() {
		return eventTopic.getBaseClientId();
	}

	/**
     * Set connection listener
     * 
     * @param connectionListener connection listener
     */
	public void setConnectionListener(IJMSConnectionListener connectionListener)
	{
		this.connectionListener = connectionListener;
	}
	
	/**
     * Get connection listener
     * 
     * @return connection listener
     */
	public IJMSConnectionListener getConnectionListener()
	{
		return connectionListener;
	}

	/**
     * Get value of forceSerialization flag, which is used when building the event messages.
     * 
     * @return forceSerialization
     */
	public boolean isForceSerialization() {
		return forceSerialization;
	}

	/**
     * Set forceSerialization flag value, which is used when building the event messages
     * and is passed on to the topic connection.
     * 
     * @param forceSerialization
     */
	public void setForceSerialization(boolean forceSerialization) {
		this.forceSerialization = forceSerialization;
		eventTopic.setForceSerialization(forceSerialization);
	}
	
	/**
	 * Starts the Event Manager
	 * This connects the event manager to the JMS bus
     * 
     * @throws Exception
     */
	public synchronized void connect() throws Exception
	{
		logger.info("Starting EventManager");
		
		// Only the SSL transport uses the broker keystores.
		if (eventTopic.getBrokerUrl().startsWith("ssl://")) {
			eventTopic.setKeyManagers(Utilities.getKeyManagers(keyStoreName, keyStorePassword, keyStorePassword, getClass()));
			eventTopic.setTrustManagers(Utilities.getTrustManagers(trustStoreName, trustStorePassword,getClass()));
		}
		
		eventTopic.connect();
		
		logger.info("EventManager started");
	}

	 /**
     * Stops the Event Manager
	 * This disconnects the event manager from the JMS bus
     * 
     */
	public synchronized void disconnect()
	{
		logger.info("Stopping EventManager");
		
		eventTopic.disconnect();
				
		logger.info("EventManager stopped");
	}

	
	 /**
     * Sends an event on a relevant event delivery topic
     * 
     * @param eventId 		 event id
     * @param event 		 data object
     * @param uniqueClientId the value of uniqueClientId is compared to clientId of recipients. Set it to 'all' for all clients to receive it
     * @param baseClientId   the value of baseClientId is compared to baseClientId of recipients. Set it to 'all' for all clients to receive it
     *                       	
     * @throws MessageException      
     */
	public void sendMessage(String eventId, Event event, String uniqueClientId, String baseClientId) 
																	throws MessageException {
		try {
			doSendMessage(eventId, event, uniqueClientId, baseClientId, null, null);
		} catch (Exception e) {
			throw new MessageException("Failed To send event", e);
		}
	}
	
	 /**
     * Sends an event to all clients that have an event listener registered with the same Event Id
     * 
     * @param eventId 		event id
     * @param event 		data object
     *                       	
     * @throws MessageException     
     */
	public void sendMessage(String eventId, Event event) 
														throws MessageException {
		try {
			doSendMessage(eventId, event, "all", "all", null, null);
		} catch (Exception e) {
			throw new MessageException("Failed To send event", e);
		}
	}	
	
	 /**
     * Sends an event to all clients that have an event listener registered with the same Event Id,
     * with an additional custom string property set on the message
     * 
     * @param eventId 		event id
     * @param event 		data object
     * @param customPropertyKey   name of the custom message property
     * @param customPropertyValue value of the custom message property
     *                       	
     * @throws MessageException      
     */
	public void sendMessageWithCustomProperty(String eventId, Event event, String customPropertyKey, String customPropertyValue) 
																	throws MessageException {
		try {
			doSendMessage(eventId, event, "all", "all", customPropertyKey, customPropertyValue);
		} catch (Exception e) {
			throw new MessageException("Failed To send event", e);
		}
	}	
	
	 /**
     * Sends an event to all clients that have an event listener registered with the same Event Id
     * and whose client id and base client id match the ones provided, with an additional custom
     * string property set on the message
     * 
     * @param eventId 		event id
     * @param event 		data object
     * @param uniqueClientId the value of uniqueClientId is compared to clientId of recipients. Set it to 'all' for all clients to receive it
     * @param baseClientId   the value of baseClientId is compared to baseClientId of recipients. Set it to 'all' for all clients to receive it
     * @param customPropertyKey   name of the custom message property
     * @param customPropertyValue value of the custom message property
     *                       	
     * @throws MessageException     
     */
	public void sendMessageWithCustomProperty(String eventId, Event event, String uniqueClientId, String baseClientId, String customPropertyKey,
											  String customPropertyValue) throws MessageException {
		try {
			doSendMessage(eventId, event, uniqueClientId, baseClientId, customPropertyKey, customPropertyValue);
		} catch (Exception e) {
			throw new MessageException("Failed To send event", e);
		}
	}	
	
	private void doSendMessage(String eventId, Event event, String uniqueClientId, String baseClientId, String customPropertyKey,
												 String customPropertyValue) throws JMSException, IOException {
		if (!eventTopic.isConnected()) {
			logger.warn("Failed to send event: Event manager not connected.");
			return;
		}

		logger.debug("Sending event " + event + " to " + uniqueClientId + ":" + baseClientId + " with custom property " + customPropertyKey + ":" +
	    															customPropertyValue);

		event.setClientId(eventTopic.getClientId());
		Message objMessage = com.evleren.panel.lib.communication.util.Utilities.buildMessage(eventTopic.getSession(), event, transportType, forceSerialization);							    
	    objMessage.setStringProperty("com_evleren_panel_core_event_id", eventId);
	    objMessage.setStringProperty("com_evleren_panel_core_event_clientid", uniqueClientId);
	    objMessage.setStringProperty("com_evleren_panel_core_event_baseclientid", baseClientId);
	    if ((customPropertyKey != null) && (customPropertyValue != null)) {
	    	objMessage.setStringProperty(customPropertyKey, customPropertyValue);
	    }
	    if (!"event_filter".equals(customPropertyKey)) {
	    	objMessage.setStringProperty("event_filter", "all");
	    }
	    eventTopic.sendJMSMessage(objMessage);		
		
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
