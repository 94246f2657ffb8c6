/*
 * Declares read access to the three manager and connection pairs that a communication service
 * exposes: model transport, events and requests. Each pair has a manager side and a connection
 * side, and AbstractCommunicationService returns all six from one shared CommunicationManager.
 */
package com.evleren.panel.lib.communication.service;

import com.evleren.panel.lib.communication.event.manager.EventManager;
import com.evleren.panel.lib.communication.event.manager.EventManagerConnection;
import com.evleren.panel.lib.communication.mtl.manager.ModelTransportManager;
import com.evleren.panel.lib.communication.mtl.manager.ModelTransportManagerConnection;
import com.evleren.panel.lib.communication.request.manager.RequestTopicManager;
import com.evleren.panel.lib.communication.request.manager.RequestTopicManagerConnection;

/**
 * Provides access to the managers and connections of a communication manager
 * 
 */
public interface CommunicationService {

    public ModelTransportManager getModelTransportManager();

    public ModelTransportManagerConnection getModelTransportConnection();

    public EventManager getEventManager();

    public EventManagerConnection getEventConnection();

    public RequestTopicManager getRequestManager();

    public RequestTopicManagerConnection getRequestConnection();
}
