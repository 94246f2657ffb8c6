/*
 * Gives subclasses a CommunicationService whose manager and connection getters delegate to one
 * CommunicationManager held in a protected field. A subclass first calls loadCommunicationManager
 * with the path of an XML file. That method reads the broker host, port and transport from
 * BrokerConnection attributes and builds the manager, but does not start it. Until that call the
 * field is null, so every delegating getter throws NullPointerException.
 */
package com.evleren.panel.lib.communication.service;

import com.evleren.panel.lib.communication.event.manager.EventManager;
import com.evleren.panel.lib.communication.event.manager.EventManagerConnection;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.mtl.manager.ModelTransportManager;
import com.evleren.panel.lib.communication.mtl.manager.ModelTransportManagerConnection;
import com.evleren.panel.lib.communication.request.manager.RequestTopicManager;
import com.evleren.panel.lib.communication.request.manager.RequestTopicManagerConnection;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.communication.util.ICommunicationManagerService;
import com.evleren.panel.lib.util.xml.XMLUtilities;

import javax.naming.CommunicationException;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Nodes;

/**
 * Base communication service that delegates to a shared CommunicationManager
 * 
 */
public abstract class AbstractCommunicationService implements
    CommunicationService, ICommunicationManagerService {

    /**
     * Set only by loadCommunicationManager; each later call replaces the reference with a newly
     * built manager.
     */
    protected CommunicationManager manager;

    @Override
    public CommunicationManager getCommunicationManager() {
        return manager;
    }

    @Override
    public ModelTransportManager getModelTransportManager() {
        return manager.getModelTransportManager();
    }

    @Override
    public ModelTransportManagerConnection getModelTransportConnection() {
        return manager.getModelTransportConnection();
    }

    @Override
    public EventManager getEventManager() {
        return manager.getEventManager();
    }

    @Override
    public EventManagerConnection getEventConnection() {
        return manager.getEventConnection();
    }

    @Override
    public RequestTopicManager getRequestManager() {
        return manager.getRequestManager();
    }

    @Override
    public RequestTopicManagerConnection getRequestConnection() {
        return manager.getRequestConnection();
    }

    /**
     * Loads a new CommunicationManager from the broker connection settings in the given XML file
     * 
     * @throws Exception
     */
    protected void loadCommunicationManager(String servletXMLPath,
        String baseConnectionId, IJMSConnection.Type type, String eventFilter)
        throws Exception {
        // Each query below matches the attribute on any BrokerConnection element in the document,
        // and only the first match is used.
        Document xml = XMLUtilities.loadXML(servletXMLPath);
        Nodes node = xml.query("//BrokerConnection/@host");
        if (node.size() == 0) {
            throw new CommunicationException(
                "Failed to locate broker connection host");
        }
        String host = ((Attribute) node.get(0)).getValue();

        node = xml.query("//BrokerConnection/@port");
        if (node.size() == 0) {
            throw new CommunicationException(
                "Failed to locate broker connection port");
        }
        // A port attribute that is not a decimal integer, such as "abc", makes parseInt throw
        // NumberFormatException instead of CommunicationException.
        int port = Integer.parseInt(((Attribute) node.get(0)).getValue());

        node = xml.query("//BrokerConnection/@transport");
        if (node.size() == 0) {
            throw new CommunicationException(
                "Failed to locate broker transport type");
        }
        // The value is upper-cased before the enum lookup, so "tcp" or "Vm" map to TCP or VM; any
        // other text throws IllegalArgumentException.
        CommunicationManager.TransportType transport = CommunicationManager.TransportType.valueOf(((Attribute) node
            .get(0)).getValue().toUpperCase());

        // The manager is built here but not started; its connections open only when start() is
        // called on it.
        manager = new CommunicationManager(transport, host, port,
            baseConnectionId, type, eventFilter);
    }
}
