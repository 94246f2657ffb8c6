package com.evleren.panel.lib.communication.event.manager;

import com.evleren.panel.lib.communication.event.api.Event;

public interface IEventListener {
	/**
     * Receives an event message
     * 
     * @param clientId clientId of message sender
     * @param baseClientId baseClientId of message sender
     * @param event data object
     */
	public void handleEvent(String clientId, String baseClientId, Event event);	
}
