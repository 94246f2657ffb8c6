/*
 * Runs one CommunicationManager as an OSGi component: activate builds the path of servlet.xml from
 * the framework's config path property, then reads the broker host, port and transport from that
 * file and creates and starts the manager. deactivate stops the manager and drops the reference.
 * The field is static, so every instance of this class returns the same manager and the most
 * recent load wins.
 */
package com.evleren.panel.lib.communication.util;

import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.util.xml.XMLUtilities;

import java.io.File;
import java.util.Dictionary;

import javax.naming.CommunicationException;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Nodes;

import org.osgi.service.component.ComponentContext;

public class DefaultCommunicationManagerService implements ICommunicationManagerService {

    private static CommunicationManager communicationManager;

    public void loadCommunicationManager(String servletXMLPath,
        String baseConnectionId, IJMSConnection.Type type, String eventFilter) throws Exception {

        Document xml = XMLUtilities.loadXML(servletXMLPath);

        // Only the first BrokerConnection attribute found anywhere in the document is used.
        Nodes node = xml.query("//BrokerConnection/@host");
        if(node.size() == 0) {
            throw new CommunicationException("Failed to locate broker connection host");
        }
        String host = ((Attribute)node.get(0)).getValue();

        node = xml.query("//BrokerConnection/@port");
        if(node.size() == 0) {
            throw new CommunicationException("Failed to locate broker connection port");
        }
        int port = Integer.parseInt(((Attribute)node.get(0)).getValue());

        node = xml.query("//BrokerConnection/@transport");
        if(node.size() == 0) {
            throw new CommunicationException("Failed to locate broker transport type");
        }
        // Upper-cased first, so "tcp" selects TCP; unknown names throw IllegalArgumentException.
        CommunicationManager.TransportType transport = CommunicationManager.TransportType.valueOf(((Attribute)node.get(0)).getValue()
            .toUpperCase());

        communicationManager = new CommunicationManager(transport, host, port, baseConnectionId, type,
            eventFilter);
        // Unlike AbstractCommunicationService, this also starts the manager, so an exception from
        // opening the connections propagates out of this method.
        communicationManager.start();
    }

    /**
     * As a framework's component: loads the communication manager from the servlet.xml in the
     * framework's config path, under the connection id, type and event filter its component
     * properties name.
     */
    public void activate(ComponentContext context) throws Exception {
        Dictionary<?, ?> properties = context.getProperties();
        // connection.type must match an IJMSConnection.Type constant name exactly, because it is
        // not upper-cased; a missing property makes valueOf throw NullPointerException.
        loadCommunicationManager(context.getBundleContext().getProperty("com.evleren.panel.config.path") + File.separator + "servlet.xml",
            (String) properties.get("connection.id"), IJMSConnection.Type.valueOf((String) properties.get("connection.type")),
            (String) properties.get("event.filter"));
    }

    public void deactivate(ComponentContext context) throws Exception {
        unloadCommunicationManager();
    }

    public void unloadCommunicationManager() {
        // A second call finds null and does nothing.
        if(communicationManager != null) {
            communicationManager.stop();
            communicationManager = null;
        }
    }

    @Override
    public CommunicationManager getCommunicationManager() {
        return communicationManager;
    }

}
