package com.evleren.panel.server.core.chat;

import com.evleren.panel.lib.admin.chat.model.ChatConfigurationModel;
import com.evleren.panel.lib.admin.chat.request.ChatConfigurationEditRequest;
import com.evleren.panel.lib.admin.chat.service.ChatConfigurationModelService;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.io.File;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Text;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns chat.xml in the config path and keeps it in step with the chat configuration model, which
 * is registered with the core server model service. Edit requests arrive on a topic that is
 * specific to this server.
 */
public class ChatConfigurationManager implements RequestServer.RequestListener, ChatConfigurationModelService {

    private static final Logger logger = LoggerFactory.getLogger(ChatConfigurationManager.class);

    private static final String CONFIG_FILENAME = "chat.xml";

    private String coreServerId;
    private String configPath;

    private Document xml;

    private ChatConfigurationModel chatConfigurationModel;

    private CoreServerModelService coreServerModelService;
    private RequestServer requestServer;


    /**
     * Call by SCR when component is started.
     *
     * @param componentContext
     *            The component context
     */
    public void startup(ComponentContext componentContext) throws Exception {

        BundleContext bundleContext = componentContext.getBundleContext();

        logger.debug("Starting chat configuration manager");

        // the core server id
        coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        // The server id goes into the request topic name and the model, so startup cannot continue
        // without it.
        if (coreServerId == null) {
            throw new IllegalArgumentException("No server id provided.");
        }

        // path to the configuration file
        configPath = bundleContext.getProperty("com.evleren.panel.config.path");
        // An empty path is rejected as well, since it would make the file path "/chat.xml".
        if (configPath == null || configPath.isEmpty()) {
            throw new IllegalArgumentException("No configuration path provided.");
        }

        // load chat configuration and write default config if not present
        File chatXML = new File(configPath + File.separator + CONFIG_FILENAME);
        // This must run before loadXML so that the file exists to be read. The bundled resource is
        // looked up relative to this class.
        Utilities.checkAndWriteDefaultConfig(ChatConfigurationManager.class, chatXML, "/" + CONFIG_FILENAME);

        // load xml content
        xml = XMLUtilities.loadXML(chatXML.getAbsolutePath());

        // declare own chat configuration model
        chatConfigurationModel = new ChatConfigurationModel();
        // The id is set before parsing and registering, so the registered model always carries it.
        chatConfigurationModel.setCoreServerId(coreServerId);

        // parse xml content
        parseXmlData();

        // register
        coreServerModelService.addConfigurationModel(chatConfigurationModel);

        // Suffixing the server id keeps each server's requests apart. Shutdown must build the same
        // name.
        String requestTopicName = "com.evleren.panel.chat.config.request-" + coreServerId;
        requestServer.registerRequestListener(requestTopicName, this);
    }

    /**
     * Call by SCR when component is stopped.
     */
    public void shutdown() {

        logger.debug("Stopping chat configuration manager");

        // Must match the name registered in startup, or the listener stays registered.
        String requestTopicName = "com.evleren.panel.chat.config.request-" + coreServerId;
        requestServer.unregisterRequestListener(requestTopicName);

        // Teardown runs in the reverse order of startup, so no edit arrives once the model is
        // gone.
        coreServerModelService.removeConfigurationModel(chatConfigurationModel);
    }

    /**
     * Set core server model service object by SCR framework.
     *
     * @param coreServerModelService
     *            Core server model service object
     */
    public void bindCoreServerModelService(CoreServerModelService coreServerModelService) {
        this.coreServerModelService = coreServerModelService;
    }

    /**
     * Set request server object by SCR framework.
     *
     * @param requestServer
     *            The request server
     */
    public void setRequestServer(RequestServer requestServer) {
        this.requestServer = requestServer;
    }

    /**
     * Returns the chat configuration model.
     * @return The chat configuration model
     */
    @Override
    public ChatConfigurationModel getChatConfigurationModel() {
        return chatConfigurationModel;
    }

    /**
     * Parse xml.
     *
     * @throws XMLException
     */
    private void parseXmlData() throws XMLException {

        // Startup loads the document before calling this.
        if (xml == null) {
            throw new IllegalStateException("Chat xml data has not been loaded.");
        }

        Element serverRootElement = xml.getRootElement();

        // get chat driver
        Element chatDriverElement = XMLUtilities.loadXMLElement(serverRootElement, "ChatDriver",
                "com.evleren.panel.server.core.chat.driver.defaultdriver.DefaultChatDriver");
        // The driver id is the element's text. The third argument above names DefaultChatDriver.
        chatConfigurationModel.setSelectedChatDriverId(chatDriverElement.getValue());

    }

    /**
     * Handle chat configuration edit request.
     *
     * @param chatConfigEditRequest
     *            Chat configuration edit request
     * @return Reply
     */
    private Reply handle(ChatConfigurationEditRequest chatConfigEditRequest) {

        logger.debug("Handling chat configuration edit request config:{}", chatConfigEditRequest.getChatConfigurationModel());

        // modify xml
        Element serverRootElement = XMLUtilities.loadXmlElement(xml.getRootElement(), "ChatDriver");
        // Clearing first leaves the element holding only the new id, not the old text plus the new
        // one.
        serverRootElement.removeChildren();
        serverRootElement.appendChild(new Text(chatConfigEditRequest.getChatConfigurationModel().getSelectedChatDriverId()));

        // save to disk
        try {
            // The model is updated only after the write succeeds. A failed save leaves it with the
            // old driver id.
            saveXmlConfiguration();
        } catch (Exception e) {
            logger.error("Failed to save xml", e);
            // The failure goes back to the requester inside the reply instead of being thrown.
            return new Reply(e);
        }

        // modifiy model
        chatConfigurationModel.setSelectedChatDriverId(chatConfigEditRequest.getChatConfigurationModel().getSelectedChatDriverId());

        return new Reply();
    }

    /**
     * Persists manged xml document.
     *
     * @throws Exception
     *             If persisting failes with an I/O error
     */
    private synchronized void saveXmlConfiguration() throws Exception {
        logger.debug("Saving chat xml to {}/{}", configPath, CONFIG_FILENAME);
        XMLUtilities.writeXML(configPath + File.separator + CONFIG_FILENAME, xml);
    }

    @Override
    public Reply handleRequest(Request request) {

        if (request instanceof ChatConfigurationEditRequest) {
            return handle((ChatConfigurationEditRequest) request);
        }

        // Null means the request type is not one this listener handles.
        return null;
    }

    @Override
    public void handleAction(Action action) {
        // This listener serves only requests. Actions are not supported.
        throw new UnsupportedOperationException();
    }

}
