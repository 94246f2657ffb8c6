/*
 * Loads an XMPP settings XML file from the configured directory at startup, writing a default copy
 * first if it is missing. It copies the server-wide values into an XMPPConfigurationModel and each
 * per-user Profile into that user's XMPP configuration parameter. Edit requests arrive on a
 * request channel named after the server id. They change the shared in-memory XOM document, save
 * it to disk, and only then update the model. User additions on the core server's "user"
 * collection create a user's XMPP parameter namespace, and other user changes delete that user's
 * Profile element from the file. Both setters must run before startup, since startup dereferences
 * the model service and the request server.
 */
package com.evleren.panel.server.core.chat.xmpp;

import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPConfigurationModel;
import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPProfileConfiguration;
import com.evleren.panel.lib.admin.chat.xmpp.request.XMPPConfigurationEditRequest;
import com.evleren.panel.lib.admin.chat.xmpp.request.XMPPProfileEditRequest;
import com.evleren.panel.lib.admin.chat.xmpp.service.XMPPConfigurationModelService;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import com.evleren.panel.lib.xmpp.XMPPConstants;
import com.evleren.panel.server.core.chat.xmpp.util.XMPPUtilities;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.io.File;
import java.io.IOException;

import javax.naming.ConfigurationException;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.Text;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the xmpp configuration xml, its model and the user xmpp profiles.
 */
public class XMPPConfigurationManager implements RequestServer.RequestListener,
    CollectionChangeListener, XMPPConfigurationModelService {

  private static final Logger logger =
      LoggerFactory.getLogger(XMPPConfigurationManager.class);
  /**
   * Used twice: as the file name inside the configuration directory, and, with a leading slash, as
   * the classpath resource that the default copy is written from.
   */
  private static final String CONFIG_FILENAME = "xmpp.xml";
  /**
   * Suffix of the request channel name, so each core server listens on its own channel and
   * shutdown can rebuild the same name.
   */
  private String coreServerId;
  private String configPath;
  /**
   * The single parsed document that parsing reads, both edit handlers and user removal modify, and
   * saveXmlConfiguration writes back in full.
   */
  private Document xml;
  private XMPPConfigurationModel xmppConfigurationModel;
  private CoreServerModelService coreServerModelService;
  private RequestServer requestServer;

  public void startup(ComponentContext componentContext) {
    BundleContext bundleContext = componentContext.getBundleContext();
    logger.debug("Starting xmpp configuration manager");
    // load the services id
    coreServerId =
        bundleContext.getProperty("com.evleren.panel.server.id");
    // Startup stops here before touching any file, model or listener.
    if (coreServerId == null) {
      throw new IllegalArgumentException("No server id provided.");
    }
    // Load the config xml
    configPath =
        bundleContext.getProperty("com.evleren.panel.config.path");
    if (configPath == null || configPath.isEmpty()) {
      throw new IllegalArgumentException("No configuration path provided.");
    }
    // For example, a path of "/etc/panel" gives "/etc/panel/xmpp.xml" on a system whose separator
    // is "/".
    File xmppXML =
        new File(configPath + File.separator + CONFIG_FILENAME);

    // if the file is not present then write default version
    try {
      // A failure here is only logged, so loading below still runs and reports its own error if
      // the file is absent.
      Utilities.checkAndWriteDefaultConfig(XMPPConfigurationManager.class,
          xmppXML, "/" + CONFIG_FILENAME);
    } catch (IOException e) {
      logger.error("Failed to write default xmpp configuration file");
    }

    // Load xml file
    try {
      // On failure the method returns early: the model stays null, nothing is registered, and
      // getXMPPConfigurationModel returns null.
      xml = XMLUtilities.loadXML(xmppXML.getAbsolutePath());
    } catch (Exception e) {
      logger.error("Failed to load xmpp configuration file", e);
      return;
    }
    // Create the XMPPConfigurationModel and populate
    xmppConfigurationModel = new XMPPConfigurationModel();
    // The model must exist before parseXmlData, which writes into it, and must be filled before it
    // is published to the model service below.
    xmppConfigurationModel.setCoreServerId(coreServerId);
    // parse xml data into model
    try {
      // Profiles are matched against the user collection here, before the user listener is added,
      // so users present at startup are handled by parsing rather than by collectionChange.
      parseXmlData();
    } catch (XMLException e) {
      logger.error("Failed to parse xmpp configuration", e);
      return;
    }
    // listen to users
    coreServerModelService.getCoreServerConfigurationModel()
        .addCollectionChangeListener("user", this);
    // add our model to the config service
    coreServerModelService.addConfigurationModel(xmppConfigurationModel);
    // add request listener
    try {
      // For server id "s1" the channel becomes "com.evleren.panel.chat.xmpp.config.request-s1";
      // shutdown unregisters exactly this string.
      requestServer.registerRequestListener(
          "com.evleren.panel.chat.xmpp.config.request-" + coreServerId,
          this);
    } catch (Exception e) {
      logger.error(
          "Failed to register request listener for xmpp configuration requests",
          e);
    }

  }

  /**
   * Undoes startup in reverse: the request listener first, then the published model, then the user
   * listener.
   */
  public void shutdown() {
    logger.debug("Stopping xmpp configuration manager");
    // detach listeners  
    try {
      requestServer.unregisterRequestListener(
          "com.evleren.panel.chat.xmpp.config.request-" + coreServerId);
    } catch (Exception e) {
      logger.error(
          "Failed to unregister request listener for xmpp configuration requests",
          e);
    }
    // remove our model from the config service 
    coreServerModelService.removeConfigurationModel(xmppConfigurationModel);
    // remove collection change listener
    coreServerModelService.getCoreServerConfigurationModel()
    .removeCollectionChangeListener("user", this);
  }

  public void setCoreServerModelService(
      CoreServerModelService coreServerModelService) {
    this.coreServerModelService = coreServerModelService;
  }

  public void setRequestServer(RequestServer requestServer) {
    this.requestServer = requestServer;
  }

  /**
   * Null until startup has parsed the file successfully.
   */
  @Override
  public XMPPConfigurationModel getXMPPConfigurationModel() {
    return xmppConfigurationModel;
  }

  /**
   * Parse data from xml to model.
   * 
   * @throws XMLException
   */
  private void parseXmlData() throws XMLException {
    // Every caller of this method must have loaded the document first; the check turns a missing
    // load into an immediate error.
    if (xml == null) {
      throw new IllegalStateException(
          "XMPP xml data has not been loaded.");
    }

    // SERVER_HOST
    Element serverHostElement =
        XMLUtilities.loadXMLElement(xml.getRootElement(), "ServerHost", "");
    xmppConfigurationModel.setServerHost(serverHostElement.getValue());
    // SERVER_PORT
    Element serverPortElement =
        XMLUtilities.loadXMLElement(xml.getRootElement(), "ServerPort",
            "5222");
    // The element text is parsed with Integer.parseInt, so non-numeric text throws
    // NumberFormatException, which is not an XMLException and is not caught by startup's handler.
    xmppConfigurationModel.setServerPort(Integer.parseInt(serverPortElement
        .getValue()));
    // DOMAIN
    Element domainElement =
        XMLUtilities.loadXMLElement(xml.getRootElement(), "Domain", "");
    xmppConfigurationModel.setDomain(domainElement.getValue());
    // RESOURCE
    Element resourceElement =
        XMLUtilities.loadXMLElement(xml.getRootElement(), "Resource", "");
    xmppConfigurationModel.setResource(resourceElement.getValue());
    // ACCEPT_UNTRUSTED_CERTS
    Element acceptUntrustedCertsElement =
        XMLUtilities.loadXMLElement(xml.getRootElement(),
            "AcceptUntrustedCerts", "false");
    // Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1" or empty
    // text all give false.
    xmppConfigurationModel.setAcceptUntrustedCerts(Boolean
        .parseBoolean(acceptUntrustedCertsElement.getValue()));

    // GET PROFILES
    Nodes xmppProfileNodes = xml.query("//Profiles/Profile");
    // process profile elements
    for (int i = 0; i < xmppProfileNodes.size(); i++) {
      // The query ends in an element step, so every node it returns is an Element and the cast
      // holds.
      Element profileElement = (Element) xmppProfileNodes.get(i);
      // ID
      String userConfigId =
          XMLUtilities.loadXMLAttribute(profileElement,
              "userConfigurationId", "", false, String.class).getValue();
      // SERVER_HOST
      String serverHost =
          XMLUtilities.loadXMLElement(profileElement, "ServerHost", "")
              .getValue();
      // SERVER_PORT
      String serverPort =
          XMLUtilities.loadXMLElement(profileElement, "ServerPort", "-1")
              .getValue();
      // DOMAIN
      String domain =
          XMLUtilities.loadXMLElement(profileElement, "Domain", "")
              .getValue();
      // RESOURCE
      String resource =
          XMLUtilities.loadXMLElement(profileElement, "Resource", "")
              .getValue();
      // USERNAME
      String username =
          XMLUtilities.loadXMLElement(profileElement, "Username", "")
              .getValue();
      // PASSWORD
      String password =
          XMLUtilities.loadXMLElement(profileElement, "Password", "")
              .getValue();
      // check if user exists
      UserConfiguration user =
          coreServerModelService
              .getCoreServerConfigurationModel().getUsers()
              .get("id", userConfigId);
      // A profile whose id matches no existing user is logged and skipped, but it stays in the XML
      // file.
      if (user == null) {
        logger.error(
            "Found user in xmpp data that does not exist id:{}",
            userConfigId);
      } else {
        // switch context to user config
        UserConfigurationParameter param =
            XMPPUtilities.loadXMPPUserConfigParam(user);
        // The same helper that addUserConfiguration uses; its value is cast to
        // XMPPProfileConfiguration and filled in place, so the user's own parameter carries the
        // profile.
        XMPPProfileConfiguration xmppProfileConfiguration =
            (XMPPProfileConfiguration) param.getValue();
        // start populating the user configuration
        xmppProfileConfiguration.setUserConfigurationId(userConfigId);
        xmppProfileConfiguration.setUsername(username);
        xmppProfileConfiguration.setServerHost(serverHost);
        // The profile port falls back to "-1" rather than the server-wide "5222"; either way the
        // text must be numeric or parseInt throws.
        xmppProfileConfiguration
            .setServerPort(Integer.parseInt(serverPort));
        xmppProfileConfiguration.setDomain(domain);
        xmppProfileConfiguration.setResource(resource);

        // Decrypt and set password
        try {
          // The file holds the encrypted form made by the profile edit handler with the same key.
          // On IOException the profile keeps whatever password it already had.
          xmppProfileConfiguration.setPassword(com.evleren.panel.lib.xmpp.util.Utilities
              .decryptString(password,
                  XMPPConstants.PASSWORD_KEY));
        } catch (IOException e) {
          logger.error("Failed to decrypt XMPP password", e);
        }
      }
    }
  }

  /**
   * Handle xmpp config edit request.
   * 
   * @param request xmppConfig edit request
   * @return Reply the reply from request
   */
  private Reply handle(XMPPConfigurationEditRequest request) {
    // Order is XML, save, then model. If the save fails, the reply carries the exception and the
    // model keeps the old values, while the in-memory document already holds the new ones.
    logger.debug("Handling xmpp configuration edit request config:{}",
        request.getXmppConfigurationModel());
    // SERVER_HOST
    Element serverHostElement =
        XMLUtilities.loadXmlElement(xml.getRootElement(), "ServerHost");
    // Clearing the children before adding one Text node replaces the value instead of appending to
    // it; the same pattern repeats for each field below.
    serverHostElement.removeChildren();
    serverHostElement.appendChild(new Text(request
        .getXmppConfigurationModel().getServerHost()));
    // SERVER_PORT
    Element serverPortElement =
        XMLUtilities.loadXmlElement(xml.getRootElement(), "ServerPort");
    serverPortElement.removeChildren();
    // String.valueOf turns a port such as 5223 into "5223", which parseXmlData reads back with
    // Integer.parseInt on the next startup.
    serverPortElement.appendChild(new Text(
        String.valueOf(request.getXmppConfigurationModel()
            .getServerPort())));
    // DOMAIN
    Element domainElement =
        XMLUtilities.loadXmlElement(xml.getRootElement(), "Domain");
    domainElement.removeChildren();
    domainElement.appendChild(new Text(request
        .getXmppConfigurationModel().getDomain()));
    // RESOURCE
    Element resoruceElement =
        XMLUtilities.loadXmlElement(xml.getRootElement(), "Resource");
    resoruceElement.removeChildren();
    resoruceElement.appendChild(new Text(request
        .getXmppConfigurationModel().getResource()));
    // ACCEPT_UNTRUSTED_CERTS
    Element acceptUntrustedCertsElement =
        XMLUtilities.loadXmlElement(xml.getRootElement(),
            "AcceptUntrustedCerts");
    acceptUntrustedCertsElement.removeChildren();
    // Written as "true" or "false", the only forms parseBoolean reads back as they were written.
    acceptUntrustedCertsElement.appendChild(new Text(
        String.valueOf(request.getXmppConfigurationModel()
            .isAcceptUntrustedCerts())));

    // Save
    try {
      saveXmlConfiguration();
    } catch (Exception e) {
      logger.error("Failed to save xml", e);
      return new Reply(e);
    }
    // update model
    xmppConfigurationModel.setServerHost(request
        .getXmppConfigurationModel().getServerHost());
    xmppConfigurationModel.setServerPort(request
        .getXmppConfigurationModel().getServerPort());
    xmppConfigurationModel.setDomain(request
        .getXmppConfigurationModel().getDomain());
    xmppConfigurationModel.setResource(request
        .getXmppConfigurationModel().getResource());
    xmppConfigurationModel.setAcceptUntrustedCerts(request
        .getXmppConfigurationModel().isAcceptUntrustedCerts());
    return new Reply();
  }

  /**
   * Handle xmpp profile edit request.
   * 
   * @param request xmpp profile edit request
   * @return Reply indicating the result of request
   */
  private Reply handle(XMPPProfileEditRequest request) {
    // The XML is changed and saved first, then the user's profile parameter is updated. Either
    // stage returns an error Reply on failure, and the second stage is skipped if the first fails.
    logger.debug("Handling xmpp profile edit request config:{}",
        request.getXmppProfileConfiguration());
    // Parent that a newly created Profile element is appended to.
    Element xmppProfilesElement =
        XMLUtilities.loadXMLElement(xml.getRootElement(), "Profiles");
    // create 
    try {
      Element xmppProfileElement = null;
      // The lookup uses the id inside the profile configuration, while a new element's attribute
      // and the later user lookup use the request's own getUserConfigurationId. When several
      // elements match, only the first one is edited.
      Nodes xmppProfileNodes =
          findProfileNodes(request.getXmppProfileConfiguration()
              .getUserConfigurationId());
      // check if already added to xml
      if (xmppProfileNodes.size() == 0) {
        // create
        xmppProfileElement = new Element("Profile");
        // The element is attached before its attribute and children are added, so everything below
        // lands inside the document that gets saved.
        xmppProfilesElement.appendChild(xmppProfileElement);
        // add user configuration id
        XMLUtilities.loadXMLAttribute(xmppProfileElement,
            "userConfigurationId", request.getUserConfigurationId(),
            true, String.class);
      } else {
        // use existing
        xmppProfileElement = (Element) xmppProfileNodes.get(0);
      }
      // SERVER_HOST
      Element serverHostElem =
          XMLUtilities.loadXMLElement(xmppProfileElement, "ServerHost", "");
      // SERVER_PORT
      Element serverPortElem =
          XMLUtilities.loadXMLElement(xmppProfileElement, "ServerPort",
              "-1");
      // DOMAIN
      Element domainElem =
          XMLUtilities.loadXMLElement(xmppProfileElement, "Domain", "");
      // RESOURCE
      Element resourceElem =
          XMLUtilities.loadXMLElement(xmppProfileElement, "Resource", "");
      // USERNAME
      Element userNameElem =
          XMLUtilities.loadXMLElement(xmppProfileElement, "Username", "");
      // PASSWORD
      Element passwordElem =
          XMLUtilities.loadXMLElement(xmppProfileElement, "Password", "");
      // replace all the values using request
      // SERVER_HOST
      serverHostElem.removeChildren();
      // Each child found or created above is cleared and given one Text node with the request
      // value; ports are written through String.valueOf.
      serverHostElem.appendChild(new Text(request
          .getXmppProfileConfiguration().getServerHost()));
      // SERVER_PORT
      serverPortElem.removeChildren();
      serverPortElem.appendChild(new Text(String.valueOf(request
          .getXmppProfileConfiguration().getServerPort())));
      // DOMAIN
      domainElem.removeChildren();
      domainElem.appendChild(new Text(request
          .getXmppProfileConfiguration().getDomain()));
      // RESOURCE
      resourceElem.removeChildren();
      resourceElem.appendChild(new Text(request
          .getXmppProfileConfiguration().getResource()));
      // USERNAME
      userNameElem.removeChildren();
      userNameElem.appendChild(new Text(request
          .getXmppProfileConfiguration().getUsername()));
      // PASSWORD
      passwordElem.removeChildren();
      // encrypt password
      String encryptedPass;
      try {
        // Only the encrypted text reaches the file, and parseXmlData decrypts it at the next
        // startup.
        encryptedPass =
            com.evleren.panel.lib.xmpp.util.Utilities.encryptString(request
                .getXmppProfileConfiguration().getPassword(),
                XMPPConstants.PASSWORD_KEY);
        passwordElem.appendChild(new Text(encryptedPass));
      } catch (IOException e) {
        // The Password element was already cleared, so it stays empty and the save below still
        // runs.
        logger.error("Failed to encrypt XMPP password", e);
      }
      // save
      saveXmlConfiguration();
    } catch (Exception e) {
      // Any failure while building, filling or saving the XML lands here and returns before the
      // model is touched.
      logger.error("Failed to update xml configuration", e);
      return new Reply(e);
    }
    // update model
    try {
      // get the user configuration
      UserConfiguration userConfiguration =
          coreServerModelService
              .getCoreServerConfigurationModel().getUsers()
              .get("id", request.getUserConfigurationId());
      // if user not found then throw exception and return error
      if (userConfiguration == null) {
        // Thrown only to reach the catch below, so a user that cannot be found produces an error
        // Reply like any other failure.
        throw new ConfigurationException(
            "Failed to locate user configuration id:"
                + request.getUserConfigurationId());
      }
      // switch context to user configuration namespace
      UserConfigurationParameter param =
          XMPPUtilities.loadXMPPUserConfigParam(userConfiguration);
      // This is the same object parseXmlData fills, so changing it changes what the user's
      // configuration holds.
      XMPPProfileConfiguration xmppProfileConfiguration =
          (XMPPProfileConfiguration) param.getValue();
      // set the values using request
      xmppProfileConfiguration.setServerHost(request
          .getXmppProfileConfiguration().getServerHost());
      xmppProfileConfiguration.setServerPort(request
          .getXmppProfileConfiguration().getServerPort());
      xmppProfileConfiguration.setDomain(request
          .getXmppProfileConfiguration().getDomain());
      xmppProfileConfiguration.setResource(request
          .getXmppProfileConfiguration().getResource());
      xmppProfileConfiguration.setUsername(request
          .getXmppProfileConfiguration().getUsername());
      // The model keeps the plain password from the request, while the file keeps the encrypted
      // form.
      xmppProfileConfiguration.setPassword(request
          .getXmppProfileConfiguration().getPassword());
    } catch (Exception e) {
      logger.error(
          "Failed to update the xmpp login user configuration parameter",
          e);
      return new Reply(e);
    }
    return new Reply();
  }

  /**
   * Add new user configuration parameters namespace.
   * 
   * @param userConfiguration the user configuration
   */
  private void addUserConfiguration(
      UserConfiguration userConfiguration) {
    // The helper is called only for its effect of setting up the user's XMPP parameter namespace;
    // its return value is ignored.
    logger.debug("Adding user configuration id:{}",
        userConfiguration.getId());
    // create xmpp user config namespace
    @SuppressWarnings("unused")
    UserConfigurationParameter unusedParameter =
        XMPPUtilities.loadXMPPUserConfigParam(userConfiguration);
  }

  /**
   * Remove user configuration parameters namespace.
   * 
   * @param userConfiguration the user configuration
   */
  private void removeUserConfiguration(
      UserConfiguration userConfiguration) {
    // Only the XML is changed: the user's XMPP parameter and model object are left in place.
    logger.debug("Removing user configuration id:{}",
        userConfiguration.getId());
    // remove 
    Nodes xmppLoginNodes =
        findProfileNodes(String.valueOf(userConfiguration.getId()));
    // A user with no Profile element causes no change and no write to disk.
    if (xmppLoginNodes.size() != 0) {
      // just remove from xml dont destroy model
      xmppLoginNodes.get(0).detach();
      // save
      try {
        // A save failure is only logged; the element has already been detached from the in-memory
        // document.
        saveXmlConfiguration();
      } catch (Exception e) {
        logger.error("Failed to save the xml configuration", e);
      }
    }
  }

  /**
   * Find the profile elements whose userConfigurationId attribute matches the
   * given id, compared as text instead of being placed in an xpath query.
   */
  private Nodes findProfileNodes(String userConfigurationId) {
    // Returns a new Nodes, empty when nothing matches. A Profile without the attribute never
    // matches, because getAttributeValue returns null and equals(null) is false.
    Nodes matches = new Nodes();
    Nodes profileNodes = xml.query("//Profiles/Profile");
    for (int i = 0; i < profileNodes.size(); i++) {
      Element profileElement = (Element) profileNodes.get(i);
      // String.valueOf(null) gives the text "null", so a null id matches only an attribute whose
      // value is literally "null".
      if (String.valueOf(userConfigurationId).equals(
          profileElement.getAttributeValue("userConfigurationId"))) {
        matches.append(profileElement);
      }
    }
    return matches;
  }

  /**
   * Synchronized save of the xml configuration.<br>
   * Use to avoid concurrent write and read problems.
   * 
   * @throws Exception on io error
   */
  private synchronized void saveXmlConfiguration() throws Exception {
    // The lock is this manager instance, so two saves never write the file at the same time.
    logger.debug("Saving chat xml to {}/{}", configPath, CONFIG_FILENAME);

    // Writes the whole document to the same path startup loaded from.
    XMLUtilities.writeXML(configPath + File.separator
        + CONFIG_FILENAME, xml);
  }

  @Override
  public Reply handleRequest(Request request) {
    // Dispatches on the runtime type of the request. Any other request type gets a null reply.
    if (request instanceof XMPPConfigurationEditRequest) {
      return handle((XMPPConfigurationEditRequest) request);
    }
    if (request instanceof XMPPProfileEditRequest) {
      return handle((XMPPProfileEditRequest) request);
    }
    // should never get here
    return null;
  }

  @Override
  public void handleAction(Action action) {
    // Actions are not supported on this channel; every call throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public void collectionChange(CollectionChangeEvent event) {
    // The listener is registered only on the "user" collection, so each event value is cast to
    // UserConfiguration.
    UserConfiguration userConfiguration =
        (UserConfiguration) event.getValue();
    // Any event type other than ADD is treated as a removal.
    if (event.getType() == CollectionChangeEvent.Type.ADD) {
      addUserConfiguration(userConfiguration);
    } else {
      removeUserConfiguration(userConfiguration);
    }
  }
}
