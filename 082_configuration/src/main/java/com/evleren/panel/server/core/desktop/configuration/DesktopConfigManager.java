/*
 * Keeps the desktop module settings in two copies. The settings are a global hot key, a list of
 * servers with id, name and url, and a list of launchable binaries stored as ApplicationPopup
 * elements with a path and an argument format. One copy is an in-memory XOM document loaded from
 * desktop.xml under the configured path; the other is a DesktopConfigModel published to the core
 * model service. Both setters must run before startup, which loads the file, fills the model and
 * registers for requests on a channel ending in the server id. Each edit request changes the
 * document and the model together, and handleRequest then writes the whole document back to disk.
 */
package com.evleren.panel.server.core.desktop.configuration;

import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.desktop.model.BinaryLaunchConfig;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;
import com.evleren.panel.lib.desktop.model.DesktopServerConfig;
import com.evleren.panel.lib.desktop.request.BinaryLaunchConfigAddRequest;
import com.evleren.panel.lib.desktop.request.BinaryLaunchConfigEditRequest;
import com.evleren.panel.lib.desktop.request.BinaryLaunchConfigRemoveRequest;
import com.evleren.panel.lib.desktop.request.DesktopServerConfigAddRequest;
import com.evleren.panel.lib.desktop.request.DesktopServerConfigEditRequest;
import com.evleren.panel.lib.desktop.request.DesktopServerConfigRemoveRequest;
import com.evleren.panel.lib.desktop.request.GlobalHotKeyEditRequest;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.io.File;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.Text;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopConfigManager implements RequestServer.RequestListener {

    private final static Logger logger = LoggerFactory.getLogger(DesktopConfigManager.class);

    private final static String CONFIG_FILENAME = "desktop.xml";

    /**
     * Read once in startup; it also forms the request channel name, so startup and shutdown must
     * build the same string from it.
     */
    private String coreServerId;

    private String configPath;

    /**
     * Parsed document kept for the component's lifetime; every handler edits it in place, and
     * saveXmlConfiguration writes it out whole.
     */
    private Document xml;

    /**
     * Final and created once, so the same instance is added to the core model service in startup
     * and removed in shutdown.
     */
    private final DesktopConfigModel desktopConfigModel = new DesktopConfigModel();

    /**
     * Injected through its setter before startup; startup and shutdown use it without a null
     * check.
     */
    private CoreServerModelService coreServerModelService;

    private RequestServer requestServer;

    public DesktopConfigManager() {

    }

    /**
     * The steps run in a set order: the default file is written before loading, the model is
     * filled before it is published, and the listener registers last, so requests arrive only
     * after the data exists. Exceptions are logged, not rethrown, so every step after the failing
     * one is skipped and the caller sees no error.
     */
    public void startup(ComponentContext componentContext) {
        logger.debug("Starting desktop configuration manager");
        try {

            BundleContext bundleContext = componentContext.getBundleContext();

            this.coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
            // Only null is rejected here, while the config path below must also be non-empty.
            if(coreServerId == null) {
                throw new IllegalArgumentException("No server id provided.");
            }

            this.configPath = bundleContext.getProperty("com.evleren.panel.config.path");
            if(configPath == null || configPath.isEmpty()) {
                throw new IllegalArgumentException("No configuration path provided.");
            }

            // The same join of path, separator and file name is repeated in saveXmlConfiguration,
            // so both read and write the same file.
            File desktopXML = new File(configPath + File.separator + CONFIG_FILENAME);

            // Called before loadXML with the resource path "/desktop.xml", resolved against this
            // class.
            Utilities.checkAndWriteDefaultConfig(DesktopConfigManager.class, desktopXML, "/" + CONFIG_FILENAME);

            xml = XMLUtilities.loadXML(desktopXML.getAbsolutePath());
            desktopConfigModel.setCoreServerId(coreServerId);

            parseXmlData();

            coreServerModelService.addConfigurationModel(desktopConfigModel);

            requestServer.registerRequestListener("com.evleren.panel.desktop.config.request-" + coreServerId, this);

        } catch(Exception e) {
            logger.error("Failed to load desktop module configuration", e);
        }
    }

    /**
     * Undoes the registrations from startup using the channel name rebuilt from coreServerId.
     */
    public void shutdown() {
        logger.debug("Stopping desktop configuration manager");
        requestServer.unregisterRequestListener("com.evleren.panel.desktop.config.request-" + coreServerId);
        coreServerModelService.removeConfigurationModel(desktopConfigModel);
    }

    public void setCoreServerModelService(CoreServerModelService coreServerModelService) {
        this.coreServerModelService = coreServerModelService;
    }

    public void setRequestServer(RequestServer requestServer) {
        this.requestServer = requestServer;
    }

    /**
     * Called only from startup, so the model is filled once from the file. The hot key falls back
     * to Ctrl+Shift+I, then Server and ApplicationPopup elements are turned into model objects in
     * document order.
     */
    private void parseXmlData() throws XMLException {

        String globalHotKey = XMLUtilities.loadXMLElement(xml.getRootElement(), "GlobalHotKey", "Ctrl+Shift+I").getValue();
        desktopConfigModel.setGlobalHotkey(globalHotKey);

        // The absolute path only matches Server elements under a root element named Configuration.
        Nodes serverNodes = xml.query("/Configuration/Servers/Server");
        for(int i = 0; i < serverNodes.size(); ++i) {
            Element serverElement = (Element) serverNodes.get(i);
            String id = XMLUtilities.loadXMLAttribute(serverElement, "id", "", false, UUID.class).getValue();
            String name = XMLUtilities.loadXMLAttribute(serverElement, "name", "", false, String.class).getValue();
            String url = XMLUtilities.loadXMLAttribute(serverElement, "url", "", false, String.class).getValue();

            // The id attribute becomes the key that the remove and edit handlers later use with
            // get("id", ...).
            DesktopServerConfig config = new DesktopServerConfig(id);

            config.setName(name);
            config.setUrl(url);
            desktopConfigModel.addServer(config);
        }

        Nodes applicationPopupNodes = xml.query("/Configuration/ApplicationPopups/ApplicationPopup");
        for(int i = 0; i < applicationPopupNodes.size(); ++i) {
            Element applicationPopupElement = (Element) applicationPopupNodes.get(i);
            String id = XMLUtilities.loadXMLAttribute(applicationPopupElement, "id", "", false, UUID.class).getValue();
            String name = XMLUtilities.loadXMLAttribute(applicationPopupElement, "name", "", false, String.class).getValue();
            String path = XMLUtilities.loadXMLAttribute(applicationPopupElement, "path", "", false, String.class).getValue();
            // Unlike the other attributes, argumentFormatString is read with true as the fourth
            // argument, the same as in the edit handler.
            String argumentFormatString = XMLUtilities.loadXMLAttribute(applicationPopupElement, "argumentFormatString", "", true, String.class).getValue();

            BinaryLaunchConfig config = new BinaryLaunchConfig(id);

            config.setName(name);
            config.setPath(path);
            config.setArgumentFormatString(argumentFormatString);
            desktopConfigModel.addBinary(config);
        }
    }

    // Quotes a value as an XPath string literal so that quotes in it cannot alter the query
    private static String xpathLiteral(String value) {
        String text = String.valueOf(value);
        if(text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if(text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }

    // RequestServer.RequestListener

    public Reply handleRequest(Request request) {
        try {
            if(request instanceof GlobalHotKeyEditRequest) {
                handle((GlobalHotKeyEditRequest) request);
            }
            else if(request instanceof DesktopServerConfigAddRequest) {
                handle((DesktopServerConfigAddRequest) request);
            }
            else if(request instanceof DesktopServerConfigRemoveRequest) {
                handle((DesktopServerConfigRemoveRequest) request);
            }
            else if(request instanceof DesktopServerConfigEditRequest) {
                handle((DesktopServerConfigEditRequest) request);
            }
            else if(request instanceof BinaryLaunchConfigAddRequest) {
                handle((BinaryLaunchConfigAddRequest) request);
            }
            else if(request instanceof BinaryLaunchConfigRemoveRequest) {
                handle((BinaryLaunchConfigRemoveRequest) request);
            }
            else if(request instanceof BinaryLaunchConfigEditRequest) {
                handle((BinaryLaunchConfigEditRequest) request);
            }

            saveXmlConfiguration();
        } catch(Exception e) {
            return new Reply(e);
        }

        return new Reply();
    }

    /**
     * Actions are not supported on this channel; any call throws.
     */
    public void handleAction(Action action) {
        throw new UnsupportedOperationException();
    }

    /**
     * Rejects null or empty keys before touching either copy, so a bad request leaves both the
     * file and the model unchanged.
     */
    private synchronized void handle(GlobalHotKeyEditRequest request) throws Exception {

        String globalHotKey = request.getGlobalHotKey();

        logger.debug("Handling GlobalHotKeyEditRequest globalHotKey:{}", globalHotKey);

        if(globalHotKey == null || globalHotKey.isEmpty()) {
            throw new IllegalArgumentException("No global hot key provided");
        }

        // After lookup, the element's children are cleared and one text node is appended, so the
        // element holds exactly the new key even if it had other content.
        Element globalHotKeyElem = XMLUtilities.loadXMLElement(xml.getRootElement(), "GlobalHotKey", request.getGlobalHotKey());
        globalHotKeyElem.removeChildren();
        globalHotKeyElem.appendChild(new Text(globalHotKey));

        desktopConfigModel.setGlobalHotkey(globalHotKey);
    }

    /**
     * Adds a server to the document first and then to the model, rejecting any id or name already
     * present as a Server element.
     */
    private synchronized void handle(DesktopServerConfigAddRequest request) throws Exception {

        DesktopServerConfig config = request.getDesktopServerConfig();

        logger.debug("Handling DesktopServerConfigAddRequest id:{} name:{}", config.getId(), config.getName());

        // The duplicate check looks only at the document and matches either attribute. For
        // example, adding name Home with a new id fails if any Server already has name Home.
        // xpathLiteral keeps quotes in ids or names from changing the query.
        Nodes serverNodes = xml.query("/Configuration/Servers/Server[@id=" + xpathLiteral(config.getId()) + " or @name=" + xpathLiteral(config.getName()) + "]");
        if(serverNodes.size() != 0) {
            throw new IllegalArgumentException("Desktop server configuration with given id or name already exists");
        }

        Element serversElem = XMLUtilities.loadXMLElement(xml.getRootElement(), "Servers");

        Element serverElem = new Element("Server");
        // The new element goes at the end of Servers, so saved order follows insertion order.
        serversElem.appendChild(serverElem);

        serverElem.addAttribute(new Attribute("id", config.getId()));
        serverElem.addAttribute(new Attribute("name", config.getName()));
        serverElem.addAttribute(new Attribute("url", config.getUrl()));

        desktopConfigModel.addServer(config);
    }

    /**
     * A missing id is ignored in both copies, so removing the same id twice still replies without
     * error and triggers a save.
     */
    private synchronized void handle(DesktopServerConfigRemoveRequest request) throws Exception {

        String configId = request.getDesktopServerConfigId();

        logger.debug("Handling DesktopServerConfigRemoveRequest id:{}", configId);

        Nodes serverNodes = xml.query("/Configuration/Servers/Server[@id=" + xpathLiteral(configId) + "]");
        // Only the first matching Server node is detached.
        if(serverNodes.size() != 0) {
            ((Element)serverNodes.get(0)).detach();
        }

        DesktopServerConfig config = desktopConfigModel.getServers().get("id", configId);
        if(config != null) {
            desktopConfigModel.removeServer(config);
        }
    }

    /**
     * Both lookups run before any change, so an id missing from either the document or the model
     * throws and leaves both copies as they were.
     */
    private synchronized void handle(DesktopServerConfigEditRequest request) throws Exception {

        DesktopServerConfig config = request.getDesktopServerConfig();

        logger.debug("Handling DesktopServerConfigEditRequest id:{} name:{}", config.getId(), config.getName());

        Nodes serverNodes = xml.query("/Configuration/Servers/Server[@id=" + xpathLiteral(config.getId()) + "]");
        if(serverNodes.size() == 0) {
            throw new IllegalStateException("Failed to locate an xml server config with id:" + config.getId());
        }

        Element serverElem = (Element)serverNodes.get(0);

        DesktopServerConfig localConfig = desktopConfigModel.getServers().get("id", config.getId());
        if(localConfig == null) {
            throw new IllegalStateException("Failed to locate a server config in the model with id:" + config.getId());
        }

        // Only name and url are written; the id selects the entry and is never changed by an edit.
        XMLUtilities.loadXMLAttribute(serverElem, "name", config.getName(), false, String.class).setValue(config.getName());
        XMLUtilities.loadXMLAttribute(serverElem, "url", config.getUrl(), false, String.class).setValue(config.getUrl());

        // The model entry is updated in place after the document, so the published model object
        // keeps its identity.
        localConfig.setName(config.getName());
        localConfig.setUrl(config.getUrl());
    }


    /**
     * Works like the server add handler but for ApplicationPopup elements, which also carry path
     * and argumentFormatString.
     */
    private synchronized void handle(BinaryLaunchConfigAddRequest request) throws Exception {

    	BinaryLaunchConfig config = request.getBinaryLaunchConfig();

        logger.debug("Handling BinaryLaunchConfigAddRequest id:{} name:{}", config.getId(), config.getName());

        // Matches on id or name, so a binary with a new id but an existing name is rejected.
        Nodes binaryLaunchConfigNodes = xml.query("/Configuration/ApplicationPopups/ApplicationPopup[@id=" + xpathLiteral(config.getId()) + " or @name=" + xpathLiteral(config.getName()) + "]");
        if(binaryLaunchConfigNodes.size() != 0) {
            throw new IllegalArgumentException("Binary launch configuration with given id or name already exists");
        }

        Element popupsElems = XMLUtilities.loadXMLElement(xml.getRootElement(), "ApplicationPopups");

        Element popupElem = new Element("ApplicationPopup");
        popupsElems.appendChild(popupElem);

        popupElem.addAttribute(new Attribute("id", config.getId()));
        popupElem.addAttribute(new Attribute("name", config.getName()));
        popupElem.addAttribute(new Attribute("path", config.getPath()));
        popupElem.addAttribute(new Attribute("argumentFormatString", config.getArgumentFormatString()));

        // Added to the model only after all four attributes are on the element.
        desktopConfigModel.addBinary(config);
    }

    /**
     * A missing id is ignored; only the first matching ApplicationPopup is detached, and the model
     * entry is removed only if found.
     */
    private synchronized void handle(BinaryLaunchConfigRemoveRequest request) throws Exception {

        String configId = request.getBinaryLaunchConfigId();

        logger.debug("Handling BinaryLaunchConfigRemoveRequest id:{}", configId);

        Nodes popupNodes = xml.query("/Configuration/ApplicationPopups/ApplicationPopup[@id=" + xpathLiteral(configId) + "]");
        if(popupNodes.size() != 0) {
            ((Element) popupNodes.get(0)).detach();
        }

        BinaryLaunchConfig config = desktopConfigModel.getBinarys().get("id", configId);
        if(config != null) {
            desktopConfigModel.removeBinary(config);
        }
    }

    /**
     * Both lookups precede any change, so a missing entry in either copy throws before anything is
     * modified.
     */
    private synchronized void handle(BinaryLaunchConfigEditRequest request) throws Exception {

        BinaryLaunchConfig config = request.getBinaryLaunchConfig();

        logger.debug("Handling BinaryLaunchConfigEditRequest id:{} name:{}", config.getId(), config.getName());

        Nodes popupNodes = xml.query("/Configuration/ApplicationPopups/ApplicationPopup[@id=" + xpathLiteral(config.getId()) + "]");
        if(popupNodes.size() == 0) {
            throw new IllegalStateException("Failed to locate an xml binary launch config with id:" + config.getId());
        }

        Element popupElem = (Element)popupNodes.get(0);

        BinaryLaunchConfig localConfig = desktopConfigModel.getBinarys().get("id", config.getId());
        if(localConfig == null) {
            throw new IllegalStateException("Failed to locate a binary launch config in the model with id:" + config.getId());
        }

        XMLUtilities.loadXMLAttribute(popupElem, "name", config.getName(), false, String.class).setValue(config.getName());
        XMLUtilities.loadXMLAttribute(popupElem, "path", config.getPath(), false, String.class).setValue(config.getPath());
        // Uses true for the fourth argument, matching how parseXmlData reads argumentFormatString.
        XMLUtilities.loadXMLAttribute(popupElem, "argumentFormatString", config.getArgumentFormatString(), true, String.class).setValue(config.getArgumentFormatString());

        // Name, path and argument format are copied onto the model entry; its id stays the same.
        localConfig.setName(config.getName());
        localConfig.setPath(config.getPath());
        localConfig.setArgumentFormatString(config.getArgumentFormatString());
    }

    /**
     * Overwrites desktop.xml with the whole in-memory document; handleRequest calls it after each
     * request whose handler did not throw.
     */
    private synchronized void saveXmlConfiguration() throws Exception {

        logger.debug("Saving desktop xml to {}/{}", configPath, CONFIG_FILENAME);
        XMLUtilities.writeXML(configPath + File.separator + CONFIG_FILENAME, xml);
    }
}
