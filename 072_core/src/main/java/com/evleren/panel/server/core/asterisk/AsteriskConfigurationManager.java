/*
 * Loads asterisk.xml once in start() and then answers admin requests, which handleRequest routes
 * to one handle overload per request type. Several handlers call others directly. Adding or
 * editing a PBX server or a queue goes through the enable and disable handlers, so the license
 * check sits in one place. A user extension association can call the default extension handler.
 * updateEnabledPBXs and updateEnabledQueues run after parsing and again on each license change,
 * switching entries off beyond the licensed counts. Only start(), stop(), the license updates, the
 * enable and disable paths and the save hold this manager's monitor; the other handlers do not
 * synchronize.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskStatusSyncConfig;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserCallSettingsConfig;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserStatusTypeMapping;
import com.evleren.panel.lib.admin.asterisk.model.config.UserExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskCoreServerPropertiesEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskCoreServerPropertiesEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerAddRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserCallSettingsEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserExtensionAssociationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserExtensionAssociationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserSharedRecordingExtensionAssociationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserStatusSyncEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskVMAgentListEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskVMAgentListEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.DefaultExtensionSaveRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisablePBXReply;
import com.evleren.panel.lib.admin.asterisk.request.DisablePBXRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisableQueueReply;
import com.evleren.panel.lib.admin.asterisk.request.DisableQueueRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnablePBXReply;
import com.evleren.panel.lib.admin.asterisk.request.EnablePBXRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnableQueueReply;
import com.evleren.panel.lib.admin.asterisk.request.EnableQueueRequest;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.model.UserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.enums.AlertType;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.Text;
import nu.xom.ValidityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While started, this listens for configuration requests, for "user" and "userGroup" collection
 * changes and for "licenseInfo" property changes; stop() undoes each of these registrations.
 * <p>
 * Turns the Asterisk XML configuration into the configuration model used for administration and
 * the PBX model used at runtime. Several entities are built as a configuration object and a live
 * object that share one id.
 * <p>
 * Serves admin requests for one server's Asterisk settings. Each change is written into the XML
 * document and saved first, and only then copied into the configuration model, so a failed save
 * leaves the model unchanged and returns the exception in the reply.
 * <p>
 * Applies Asterisk configuration edits from requests to three places that are kept in step: the
 * AsteriskConfigurationModel, the pbx model objects, and the xmlConfig document. Users and server
 * status descriptors are only read from the core server model.
 * <p>
 * Keeps the Asterisk configuration in step with license limits and with user and user group
 * removals. Each change goes to the in-memory configuration model and, when persisted, to the
 * asterisk.xml document.
 */
public class AsteriskConfigurationManager implements RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener
{
  private static Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);
  
  /**
   * Name of the file that start() reads from asteriskManager's config path; saveXmlConfiguration
   * writes a file of the same name into the same directory.
   */
  private static final String CONFIG_FILENAME = "asterisk.xml";
  
  /**
   * Source of the config path, the pbx and core models, the user service, the request server, the
   * license model and the task executor used throughout; it is never replaced.
   */
  private final AsteriskManager asteriskManager;
  /**
   * Names the configuration model and suffixes the request listener id, so each server's manager
   * receives only requests sent to its own channel.
   */
  private final String serverId;
  /**
   * Created empty in the constructor, filled by parseConfig, published in start() and withdrawn in
   * stop(). Handlers update this object only after their document changes are saved.
   */
  private final AsteriskConfigurationModel configurationModel;
  /**
   * Read-only source of users, user groups and server status descriptors. start() registers for
   * removals on it and stop() unregisters.
   */
  private final CoreServerConfigurationModel coreServerConfigurationModel;
  
  /**
   * Null until start() loads the configuration file. In-memory configuration document, changed in
   * place by every handler. Edits reach disk only through saveXmlConfiguration, and each save
   * writes the whole document, including changes made by earlier handlers.
   */
  private Document xmlConfig;
  
  /**
   * Creates the manager with the default user status types.
   */
  public AsteriskConfigurationManager(AsteriskManager asteriskManager, String serverId)
  {
    logger.debug("Initializing AsteriskConfigurationManager");
    
    this.asteriskManager = asteriskManager;
    this.serverId = serverId;
    // The model holds nothing from the file yet. parseConfig fills it, so until start() runs it
    // carries only the status types added next.
    configurationModel = new AsteriskConfigurationModel(this.serverId);
    
    // Add the default AsteriskUserStatusTypeConfigDescriptors
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("unavailable", "", 0));
    // The third argument is each type's starting priority, 0 to 5 in this order. StatusPriority
    // entries in the file can replace these values during parseConfig, and mappings and priorities
    // are resolved against these identifiers.
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("available", "", 1));
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("away", "", 2));
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("xa", "", 3));
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("chat", "", 4));
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("dnd", "", 5));
    
    // Fetched once and kept. The listener registrations in start() and stop() and every user
    // lookup below use this same instance.
    coreServerConfigurationModel = this.asteriskManager.getCoreServerConfigurationModel();
  }
  
  /**
   * Returns the configuration model
   */
  public AsteriskConfigurationModel getConfigurationModel() { return configurationModel; }
  
  /** Returns the CoreServerPbxModel 
   */
  private PBXModel getPbxModel() { return asteriskManager.getPbxModelService().getCoreServerPbxModel(); }
  
  /**
   * Registers listeners as its last step, after loading and parsing the file, saving parse-time
   * edits and applying license limits, so no request or collection event meets a half-built model.
   * It holds the same monitor as the synchronized helpers and the enable and disable handlers'
   * blocks.
   */
  public synchronized void start() throws IOException, ValidityException, ParsingException, XMLException
  {
    logger.debug("Starting asterisk configuration manager.");
    
    // Read the configuration file (load or initialize as needed)
    File asteriskXML = new File(asteriskManager.getConfigPath() + File.separator + CONFIG_FILENAME);
    // Called with the target file and the classpath resource path "/asterisk.xml"; whether and
    // when it writes anything is decided inside Utilities.
    Utilities.checkAndWriteDefaultConfig(AsteriskConfigurationManager.class, asteriskXML, "/" + CONFIG_FILENAME);
    // xmlConfig becomes non-null here; every handler and helper below uses it without a null
    // check, so none may run before this line.
    xmlConfig = XMLUtilities.loadXML(asteriskXML.getAbsolutePath());
    // Fills both the configuration model and the core pbx model. Malformed numbers or enum names
    // throw out of parseConfig, which aborts start() before any listener is registered.
    parseConfig();
    // Writes the document back right after parsing, which persists the IncludedUser, ExcludedUser
    // and IncludedUserGroup elements that parseConfig detached for users and groups no longer
    // present in the core model.
    saveXmlConfiguration();
    
    // Generate the set of enabled PBXs
    updateEnabledPBXs();

    // Generate the set of enabled QueueConfigs
    updateEnabledQueues(); 
    
    // Watch for license info to be available
    asteriskManager.getCoreServerLicenseModel().addPropertyChangeListener("licenseInfo", this);
    
    // Publish the configuration model to the MTL
    logger.debug("Publishing asterisk configuration model to MTL.");
    // Published after parsing and license trimming, so the model first seen through the model
    // service already holds the file's contents and the current enabled flags.
    asteriskManager.getCoreServerModelService().addConfigurationModel(configurationModel);
    
    // Watch for changes in the core configuration model
    coreServerConfigurationModel.addCollectionChangeListener("user", this);
    // collectionChange acts only on REMOVE events from these two collections; the request channel
    // registered next is the last thing opened.
    coreServerConfigurationModel.addCollectionChangeListener("userGroup", this);
    
    // Watch for requests
    asteriskManager.getRequestServer().registerRequestListener("com.evleren.panel.server.core.asterisk.config.request-" + serverId, this);
  }
  
  public synchronized void stop()
  {
    logger.debug("Stopping asterisk configuration manager.");
    
    // Removed first, so a license change during shutdown no longer reaches updateEnabledPBXs or
    // updateEnabledQueues.
    asteriskManager.getCoreServerLicenseModel().removePropertyChangeListener("licenseInfo", this);
    
    coreServerConfigurationModel.removeCollectionChangeListener("user", this);
    coreServerConfigurationModel.removeCollectionChangeListener("userGroup", this);
    // The id must equal the string built in start(), serverId suffix included, or the listener
    // stays registered.
    asteriskManager.getRequestServer().unregisterRequestListener("com.evleren.panel.server.core.asterisk.config.request-" + serverId);
    // Only registrations are undone. xmlConfig and the objects added to the pbx model stay as they
    // are.
    asteriskManager.getCoreServerModelService().removeConfigurationModel(configurationModel);
  }

    /**
     * Called once from start(). Order matters. The all extensions group is registered first so
     * extensions can join it as they are read. Extensions come before groups and user defaults,
     * which resolve them by id. Queue alert sets come before queues, which look sets up in the
     * model. Unresolvable references are mostly logged and skipped, while malformed numbers or
     * enum names throw.
     */
    private void parseConfig() throws XMLException {
        logger.debug("Parsing configuration.");
        // setup and register the all extensions group
        AsteriskExtensionGroupConfiguration allExtensonGroupConfig;
        // The fixed all-extensions group exists as a configuration object and a live
        // ExtensionGroup sharing one id, both public by default. An ExtensionGroup element with
        // this id in the file only adjusts its public flag, viewers and editors.
        allExtensonGroupConfig = new AsteriskExtensionGroupConfiguration(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId, ExtensionGroup.allExtensionGroupName);
        allExtensonGroupConfig.setPublicGroup(true);
        ExtensionGroup allExtensionsGroup = new ExtensionGroup(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId, ExtensionGroup.allExtensionGroupName);
        allExtensionsGroup.setPublicGroup(true);
        configurationModel.addExtensionGroup(allExtensonGroupConfig);
        // Registered before any extension is parsed, so the extension loop can add each one to
        // allExtensonGroupConfig as it goes.
        getPbxModel().addExtensionGroup(allExtensionsGroup);
        // parse configuration
        Element configurationElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Configuration");
        // Reads pass a default string and true where a value may be absent; the identifying
        // attributes read further down pass null and false instead.
        Attribute tenantIdAttribute = XMLUtilities.loadXMLAttribute(configurationElement, "tenantId", "", true, String.class);
        Attribute ringStatusAttribute = XMLUtilities.loadXMLAttribute(configurationElement, "ringStatusEnabled", "true", true, Boolean.class);
        Attribute pageStatusAttribute = XMLUtilities.loadXMLAttribute(configurationElement, "pageStatusEnabled", "true", true, Boolean.class);
        // Read with a default of 30000; the value is converted with Integer.parseInt further down.
        Attribute originateTimeouttAttribute = XMLUtilities.loadXMLAttribute(configurationElement, "originateTimeout", "30000", true, Long.class);
        Element mainDestinationElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Destination");
        Attribute originatingContextAttribute = XMLUtilities.loadXMLAttribute(mainDestinationElement, "originatingContext", "", true, String.class);
        Attribute redirectingContextAttribute = XMLUtilities.loadXMLAttribute(mainDestinationElement, "redirectingContext", "", true, String.class);
        Element musicOnHoldElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "MusicOnHold");
        Attribute musicOnHoldClassAttribute = XMLUtilities.loadXMLAttribute(musicOnHoldElement, "class", "default", true, String.class);
        // Passes "true" as an extra argument. The element's text is converted with
        // Boolean.parseBoolean, so any text other than a case-insensitive true gives false.
        Element confBridgeElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "ConfBridge", "true");
        configurationModel.setTenantId(tenantIdAttribute.getValue());
        configurationModel.setRingStatusEnabled(Boolean.parseBoolean(ringStatusAttribute.getValue()));
        configurationModel.setPageStatusEnabled(Boolean.parseBoolean(pageStatusAttribute.getValue()));
        configurationModel.setOriginateTimeout(Integer.parseInt(originateTimeouttAttribute.getValue()));
        configurationModel.setOriginatingContext(originatingContextAttribute.getValue());
        configurationModel.setRedirectingContext(redirectingContextAttribute.getValue());
        configurationModel.setMusicOnHoldClass(musicOnHoldClassAttribute.getValue());
        configurationModel.setConfBridge(Boolean.parseBoolean(confBridgeElement.getValue()));
        // The results are discarded. These calls touch each section element so the section is
        // there for later handlers. For example, the PBX add handler reports an error instead of
        // creating PBXServers.
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Extensions");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Queues");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "QueueAlerts");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "ConfRooms");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "ParkingLots");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "PBXServers");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "VoicemailAgents");
        // StatusSync defaults are: disabled, outgoing method ALL and incoming method DEFAULT.
        Element statusSyncElem = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "StatusSync");
        Attribute statusSyncEnabledAttr = XMLUtilities.loadXMLAttribute(statusSyncElem, "enabled", "false", true, Boolean.class);
        configurationModel.getAsteriskStatusSyncConfig().setStatusSyncEnabled(Boolean.parseBoolean(statusSyncEnabledAttr.getValue()));
        Attribute outgoingSyncMethodAttr = XMLUtilities.loadXMLAttribute(statusSyncElem, "outgoingSyncMethod", "ALL", true, String.class);
        // Enum.valueOf throws IllegalArgumentException for a name not defined in
        // OutgoingSyncMethodType, and that exception propagates out of parseConfig and start();
        // the incoming method below behaves the same way.
        configurationModel.getAsteriskStatusSyncConfig().setOutgoingSyncMethod(AsteriskStatusSyncConfig.OutgoingSyncMethodType.valueOf(outgoingSyncMethodAttr.getValue()));
        Attribute incomingSyncMethodAttr = XMLUtilities.loadXMLAttribute(statusSyncElem, "incomingSyncMethod", "DEFAULT", true, String.class);
        configurationModel.getAsteriskStatusSyncConfig().setIncomingSyncMethod(AsteriskStatusSyncConfig.IncomingSyncMethodType.valueOf(incomingSyncMethodAttr.getValue()));
        // process status priority remappings
        Nodes statusPriorityNodes = xmlConfig.query("/Configuration/StatusSync/StatusPriorities/StatusPriority");
        for(int i=0; i<statusPriorityNodes.size(); i++){
            Element statusPriorityElement = (Element) statusPriorityNodes.get(i);
            Attribute identifierAttr = statusPriorityElement.getAttribute("identifier");
            if(identifierAttr == null || identifierAttr.getValue().equals("")){
                logger.error("Failed to load StatusPriority: identifier not found");
                continue;
            }
            String identifier = identifierAttr.getValue();
            AsteriskUserStatusTypeConfigDescriptor statusType = configurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier", identifier);
            if(statusType == null){
                logger.error("Failed to load StatusPriority: {} is not a valid status type", identifier);
                continue;
            }
            Attribute priorityAttr = statusPriorityElement.getAttribute("priority");
            if(priorityAttr == null || priorityAttr.getValue().equals("")){
                logger.error("Failed to load StatusPriority: priority not found");
                continue;
            }
            if(!Utilities.isNumeric(priorityAttr.getValue())){
                logger.error("Failed to load StatusPriority: {} is not a numeric value", priorityAttr.getValue());
                continue;
            }
            int priority = Integer.parseInt(priorityAttr.getValue());
            statusType.setPriority(priority);
        }
        // process status type remappings
        Nodes statusMappingNodes = xmlConfig.query("/Configuration/StatusSync/StatusTypeMappings/StatusTypeMapping");
        for(int i=0; i<statusMappingNodes.size(); i++){
            Element statusMappingElement = (Element) statusMappingNodes.get(i);
            Elements serverStatusTypeElements = statusMappingElement.getChildElements("ServerStatusType");
            if(serverStatusTypeElements.size() == 0 || serverStatusTypeElements.get(0).getValue().isEmpty()){
                logger.error("Failed to load StatusTypeMapping: No ServerStatusType found");
                continue;
            }
            UserStatusTypeConfigDescriptor serverType = coreServerConfigurationModel.getUserStatusTypeConfigDescriptors().get("identifier", serverStatusTypeElements.get(0).getValue());
            if(serverType == null){
                logger.error("Failed to load StatusTypeMapping: {} is not a valid server status type", serverStatusTypeElements.get(0).getValue());
                continue;
            }
            Elements asteriskStatusTypeElements = statusMappingElement.getChildElements("AsteriskStatusType");
            if(asteriskStatusTypeElements.size() == 0 || asteriskStatusTypeElements.get(0).getValue().isEmpty()){
                logger.error("Failed to load StatusTypeMapping: No AsteriskStatusType found");
                continue;
            }
            AsteriskUserStatusTypeConfigDescriptor asteriskType = configurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier", asteriskStatusTypeElements.get(0).getValue());
            if(asteriskType == null){
                logger.error("Failed to load StatusTypeMapping: {} is not a valid asterisk status type", asteriskStatusTypeElements.get(0).getValue());
                continue;
            }
            configurationModel.getAsteriskStatusSyncConfig().addAsteriskUserStatusTypeMapping(new AsteriskUserStatusTypeMapping(asteriskType, serverType));
        }
        // process extensions nodes
        Nodes extensionNodes = xmlConfig.query("/Configuration/Extensions/Extension");
        // Each Extension element becomes an AsteriskExtensionConfiguration only. The group loop
        // further down expects a live Extension, keyed by configurationId in the pbx model, for
        // each of them.
        for (int i = 0; i < extensionNodes.size(); i++) {
            Element extensionElement = (Element) extensionNodes.get(i);
            Attribute idAttribute = XMLUtilities.loadXMLAttribute(extensionElement, "id", null, false, UUID.class);
            Attribute numberAttribute = XMLUtilities.loadXMLAttribute(extensionElement, "number", null, false, String.class);
            Attribute displayNameAttribute = XMLUtilities.loadXMLAttribute(extensionElement, "displayName", null, false, String.class);
            // Absent optional values fall back to defaults: autoAnswer true, empty voicemail
            // context and mailbox, agent penalty 0 and paused false.
            Attribute autoAnswerAttribute = XMLUtilities.loadXMLAttribute(extensionElement, "autoAnswer", "true", true, Boolean.class);
            Element voiceMailElement = XMLUtilities.loadXMLElement(extensionElement, "VoiceMail");
            Attribute voiceMailContextAttribute = XMLUtilities.loadXMLAttribute(voiceMailElement, "context", "", true, String.class);
            Attribute voiceMailBoxAttribute = XMLUtilities.loadXMLAttribute(voiceMailElement, "mailBox", "", true, String.class);
            AsteriskExtensionConfiguration extension = new AsteriskExtensionConfiguration(idAttribute.getValue(), numberAttribute.getValue(), displayNameAttribute.getValue());
            extension.setAutoAnswer(Boolean.parseBoolean(autoAnswerAttribute.getValue()));
            extension.setVoiceMailContext(voiceMailContextAttribute.getValue());
            extension.setVoiceMailBox(voiceMailBoxAttribute.getValue());
            // Peer and AltOriginationMethod come from element text, not from attributes; the edit
            // handler rewrites them the same way.
            Element peerElement = XMLUtilities.loadXMLElement(extensionElement, "Peer");
            extension.setPeer(peerElement.getValue());
            Element altOriginationMethodElement = XMLUtilities.loadXMLElement(extensionElement, "AltOriginationMethod");
            extension.setAltOriginationMethod(altOriginationMethodElement.getValue());
            Element agentLoginElement = XMLUtilities.loadXMLElement(extensionElement, "AgentLogin");
            Attribute agentLoginLocationAttribute = XMLUtilities.loadXMLAttribute(agentLoginElement, "location", "", true, String.class);
            Attribute agentLoginInterfaceAttribute = XMLUtilities.loadXMLAttribute(agentLoginElement, "interface", "", true, String.class);
            Attribute agentLoginNameAttribute = XMLUtilities.loadXMLAttribute(agentLoginElement, "name", "", true, String.class);
            Attribute agentPenaltyAttribute = XMLUtilities.loadXMLAttribute(agentLoginElement, "penalty", "0", true, Integer.class);
            Attribute agentPausedAttribute = XMLUtilities.loadXMLAttribute(agentLoginElement, "paused", "false", true, Boolean.class);
            extension.setAgentLocation(agentLoginLocationAttribute.getValue());
            extension.setAgentInterface(agentLoginInterfaceAttribute.getValue());
            extension.setAgentName(agentLoginNameAttribute.getValue());
            extension.setAgentPenalty(Integer.parseInt(agentPenaltyAttribute.getValue()));
            extension.setAgentPaused(Boolean.parseBoolean(agentPausedAttribute.getValue()));
            Element overridesElement = XMLUtilities.loadXMLElement(extensionElement, "Overrides");
            Element originatingContextOverrideElement = XMLUtilities.loadXMLElement(overridesElement, "OriginatingContext");
            Element redirectingContextOverrideElement = XMLUtilities.loadXMLElement(overridesElement, "RedirectingContext");
            // OriginateTimeout defaults to "0" and goes through Integer.parseInt, so text that is
            // not an int throws NumberFormatException out of parseConfig.
            Element originateTimeoutOverrideElement = XMLUtilities.loadXMLElement(overridesElement, "OriginateTimeout", "0");
            extension.setOriginatingContextOverride(originatingContextOverrideElement.getValue());
            extension.setRedirectingContextOverride(redirectingContextOverrideElement.getValue());
            extension.setOriginateTimeoutOverride(Integer.parseInt(originateTimeoutOverrideElement.getValue()));
            configurationModel.addExtension(extension);
            // Each parsed extension joins the all group's configuration object; the live
            // allExtensionsGroup gets no extensions in this method.
            allExtensonGroupConfig.addExtension(extension);
            // User children link the extension to a core user. The extension is appended to that
            // user's extension collection and points back to the user. A user without such a link
            // falls back to no default extension below.
            Nodes userNodes = extensionElement.query("./User");
            for (int j = 0; j < userNodes.size(); j++) {
                Element userElement = (Element) userNodes.get(j);
                // The User element's id attribute is looked up as a string in the core model's id
                // index.
                UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", userElement.getAttributeValue("id"));
                if (user == null) {
                    // user definition found, but user does not exist
                    logger.warn("Found user definition in extension, but user does not exist: [ext={},user={}]", extension, user);
                    // Nodes.remove takes the entry out of this query result list only.
                    // Decrementing j keeps the loop on the node that shifted into index j, so none
                    // is skipped. Example: with three nodes and index 0 unknown, the old index 1
                    // is read next as index 0.
                    userNodes.remove(j);
                    // the next node moved into this index
                    j--;
                } else {
                    logger.debug("Found user for extension: [ext={},user={}]", extension, user);
                    // add extension to the user's extension collection
                    UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> collection = AsteriskAdminUtils.loadOrCreateUserExtensionCollection(user);
                    collection.addElement(extension);
                    extension.setUser(user);
                }
            }
        }
        // process extension group nodes
        Nodes extensionGroupNodes = xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup");
        // Extension groups are read after extensions because their members are resolved by
        // extension id in both the configuration model and the pbx model.
        for (int i = 0; i < extensionGroupNodes.size(); i++) {
            Element extensionGroupElement = (Element) extensionGroupNodes.get(i);
            Attribute idAttribute = XMLUtilities.loadXMLAttribute(extensionGroupElement, "id", null, false, UUID.class);
            // The all group may appear in the file. Its id is compared with the fixed constant so
            // the objects created at the top are reused instead of duplicated.
            boolean isAllGroup = AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId.equals(idAttribute.getValue());
            // isAllGroup is passed as the optional flag, so only the all group may omit
            // displayName; its name is already fixed by the constructors above.
            Attribute displayNameAttribute = XMLUtilities.loadXMLAttribute(extensionGroupElement, "displayName", null, isAllGroup, String.class);
            Attribute publicAttribute = XMLUtilities.loadXMLAttribute(extensionGroupElement, "public", "true", true, Boolean.class);
            AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration = isAllGroup ? allExtensonGroupConfig : new AsteriskExtensionGroupConfiguration(idAttribute.getValue(), displayNameAttribute.getValue());
            ExtensionGroup extensionGroup = isAllGroup ? allExtensionsGroup : new ExtensionGroup(idAttribute.getValue(), displayNameAttribute.getValue());
            // The public flag defaults to true and is applied to both objects so the configuration
            // and the live group agree.
            asteriskExtensionGroupConfiguration.setPublicGroup(Boolean.parseBoolean(publicAttribute.getValue()));
            extensionGroup.setPublicGroup(Boolean.parseBoolean(publicAttribute.getValue()));
            if (!isAllGroup) {
                // the all extensions group is already registered and holds every extension
                configurationModel.addExtensionGroup(asteriskExtensionGroupConfiguration);
                getPbxModel().addExtensionGroup(extensionGroup);
                // GroupExtension text holds an extension configuration id. A member is added only
                // when both the configuration and the live Extension resolve, which keeps both
                // groups' memberships equal.
                Nodes groupExtensionNodes = extensionGroupElement.query("./GroupExtensions/GroupExtension");
                for (int j = 0; j < groupExtensionNodes.size(); j++) {
                    Element extensionElement = (Element) groupExtensionNodes.get(j);
                    AsteriskExtensionConfiguration config = configurationModel.getExtensions().get("id", extensionElement.getValue());
                    if (config == null) {
                        logger.warn("Failed to locate extension configuration with id:{}", extensionElement.getValue());
                        continue;
                    }
                    // Live extensions are indexed by configurationId, the id they share with their
                    // configuration objects.
                    Extension exten = getPbxModel().getExtensions().get("configurationId", extensionElement.getValue());
                    if (exten == null) {
                        logger.warn("Failed to locate extension with configuration id:{}", extensionElement.getValue());
                        continue;
                    }
                    asteriskExtensionGroupConfiguration.addExtension(config);
                    extensionGroup.addExtension(exten);
                }

                // GroupUser text holds a core user id. The live User comes from the user service
                // by that configuration id, and both must exist before the user is added to either
                // group.
                Nodes groupUserNodes = extensionGroupElement.query("./GroupUsers/GroupUser");
                for (int j = 0; j < groupUserNodes.size(); j++) {
                    Element userElement = (Element) groupUserNodes.get(j);
                    UserConfiguration config = coreServerConfigurationModel.getUsers().get("id", userElement.getValue());
                    if (config == null) {
                        logger.warn("Failed to locate user configuration: {}", userElement.getValue());
                        continue;
                    }
                    User live = asteriskManager.getUserService().getByConfigurationId(config.getId());
                    if (live == null) {
                        logger.warn("Failed to locate live user: {}", config.getId());
                        continue;
                    }
                    asteriskExtensionGroupConfiguration.addUser(config);
                    extensionGroup.addUser(live);
                }
            }
            // Viewers and editors are read for every group, the all group included, because its
            // access lists are editable while its membership is not.
            Nodes viewerNodes = extensionGroupElement.query("./Viewers/Viewer");
            for (int j = 0; j < viewerNodes.size(); j++) {
                Element userElement = (Element) viewerNodes.get(j);
                UserConfiguration config = coreServerConfigurationModel.getUsers().get("id", userElement.getValue());
                if (config == null) {
                    logger.warn("Failed to locate user configuration for viewer: {}", userElement.getValue());
                    continue;
                }
                User live = asteriskManager.getUserService().getByConfigurationId(config.getId());
                if (live == null) {
                    logger.warn("Failed to locate live user for member: {}", config.getId());
                    continue;
                }
                asteriskExtensionGroupConfiguration.addViewer(config);
                extensionGroup.addViewer(live);
            }
            // Resolved like viewers: the core user configuration and its live User must both
            // exist, otherwise the entry is logged and skipped.
            Nodes editorNodes = extensionGroupElement.query("./Editors/Editor");
            for (int j = 0; j < editorNodes.size(); j++) {
                Element userElement = (Element) editorNodes.get(j);
                UserConfiguration config = coreServerConfigurationModel.getUsers().get("id", userElement.getValue());
                if (config == null) {
                    logger.warn("Failed to locate user configuration for editor: {}", userElement.getValue());
                    continue;
                }
                User live = asteriskManager.getUserService().getByConfigurationId(config.getId());
                if (live == null) {
                    logger.warn("Failed to locate live user for editor: {}", config.getId());
                    continue;
                }
                asteriskExtensionGroupConfiguration.addEditor(config);
                extensionGroup.addEditor(live);
            }
        }
        // Alert sets are parsed before queues because each Queue element refers to sets by id
        // through getQueueAlerts().
        Nodes queueAlertNodes = xmlConfig.query("/Configuration/QueueAlerts/QueueAlertSet");
        for (int i = 0; i < queueAlertNodes.size(); i++) {
            Element queueAlertElement = (Element) queueAlertNodes.get(i);
            Attribute idAttribute = XMLUtilities.loadXMLAttribute(queueAlertElement, "id", null, false, UUID.class);
            Attribute displayNameAttribute = XMLUtilities.loadXMLAttribute(queueAlertElement, "displayName", null, false, String.class);
            AsteriskQueueAlertConfiguration queueAlert = new AsteriskQueueAlertConfiguration(idAttribute.getValue(), displayNameAttribute.getValue());
            // References to users or user groups missing from the core model are detached from the
            // document instead of being loaded; the save at the end of each set writes that
            // cleanup to disk.
            Nodes includedUserNodes = queueAlertElement.query("IncludedUser");
            for (int j = 0; j < includedUserNodes.size(); j++) {
                Element includedUserElement = (Element) includedUserNodes.get(j);
                Attribute userId = XMLUtilities.loadXMLAttribute(includedUserElement, "id", null, false, String.class);
                UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", userId.getValue());
                if (user == null) {
                    includedUserElement.detach();
                } else {
                    queueAlert.addIncludedUser(user.getId());
                }
            }
            Nodes excludedUserNodes = queueAlertElement.query("ExcludedUser");
            for (int j = 0; j < excludedUserNodes.size(); j++) {
                Element excludedUserElement = (Element) excludedUserNodes.get(j);
                Attribute userId = XMLUtilities.loadXMLAttribute(excludedUserElement, "id", null, false, String.class);
                UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", userId.getValue());
                if (user == null) {
                    excludedUserElement.detach();
                } else {
                    queueAlert.addExcludedUser(user.getId());
                }
            }
            Nodes includedUserGroups = queueAlertElement.query("IncludedUserGroup");
            for (int j = 0; j < includedUserGroups.size(); j++) {
                Element includedUserGroupElement = (Element) includedUserGroups.get(j);
                Attribute userGroupId = XMLUtilities.loadXMLAttribute(includedUserGroupElement, "id", null, false, String.class);
                UserGroupConfiguration userGroup = coreServerConfigurationModel.getUserGroups().get("id", userGroupId.getValue());
                if (userGroup == null) {
                    includedUserGroupElement.detach();
                } else {
                    queueAlert.addIncludedUserGroup(userGroup.getId());
                }
            }
            // Every QueueAlert attribute is required. type must name an AlertType constant, and
            // min, max and color must parse as ints, otherwise the exception leaves parseConfig.
            Nodes alertNodes = queueAlertElement.query("QueueAlert");
            for (int j = 0; j < alertNodes.size(); j++) {
                Element alertElement = (Element) alertNodes.get(j);
                Attribute id = XMLUtilities.loadXMLAttribute(alertElement, "id", null, false, String.class);
                Attribute notification = XMLUtilities.loadXMLAttribute(alertElement, "notification", null, false, Boolean.class);
                Attribute type = XMLUtilities.loadXMLAttribute(alertElement, "type", null, false, String.class);
                Attribute min = XMLUtilities.loadXMLAttribute(alertElement, "min", null, false, Integer.class);
                Attribute max = XMLUtilities.loadXMLAttribute(alertElement, "max", null, false, Integer.class);
                Attribute color = XMLUtilities.loadXMLAttribute(alertElement, "color", null, false, Integer.class);
                AlertConfiguration alert = new AlertConfiguration(id.getValue(), Boolean.parseBoolean(notification.getValue()), Enum.valueOf(AlertType.class, type.getValue()), Integer.parseInt(min.getValue()), Integer.parseInt(max.getValue()), Integer.parseInt(color.getValue()));
                queueAlert.addAlert(alert);
            }
            // Saved once per alert set so the detached references reach the file. An IOException
            // is only logged, and the set is still added to the model.
            try {
                saveXmlConfiguration();
            } catch (IOException e) {
                logger.error("Exception saving the xml: " + e);
            }
            configurationModel.addQueueAlert(queueAlert);
        }
        // Queues default to disabled; updateEnabledQueues later weighs the stored flag against the
        // license.
        Nodes queueNodes = xmlConfig.query("/Configuration/Queues/Queue");
        for (int i = 0; i < queueNodes.size(); i++) {
            Element queueElement = (Element) queueNodes.get(i);
            Attribute idAttribute = XMLUtilities.loadXMLAttribute(queueElement, "id", null, false, UUID.class);
            Attribute enabledAttribute = XMLUtilities.loadXMLAttribute(queueElement, "enabled", "false", true, Boolean.class);
            Attribute identifireAttribute = XMLUtilities.loadXMLAttribute(queueElement, "identifier", null, false, String.class);
            Attribute displayNameAttribute = XMLUtilities.loadXMLAttribute(queueElement, "displayName", null, false, String.class);
            AsteriskQueueConfiguration queue = new AsteriskQueueConfiguration(idAttribute.getValue(), displayNameAttribute.getValue(), identifireAttribute.getValue());
            queue.setEnabled(Boolean.parseBoolean(enabledAttribute.getValue()));
            configurationModel.addQueue(queue);
            Element destinationElement = XMLUtilities.loadXMLElement(queueElement, "Destination");
            Attribute destinationExtensionAttribute = XMLUtilities.loadXMLAttribute(destinationElement, "extension", null, false, String.class);
            Attribute destinationContextAttribute = XMLUtilities.loadXMLAttribute(destinationElement, "context", null, false, String.class);
            queue.setDestinationExtension(destinationExtensionAttribute.getValue());
            queue.setDestinationContext(destinationContextAttribute.getValue());
            // Queue-level QueueAlert children name alert sets by id. The queue stores only the id,
            // and an id with no loaded set is logged and left out.
            Nodes alertNodes = queueElement.query("QueueAlert");
            for (int j = 0; j < alertNodes.size(); j++) {
                Element alertElement = (Element) alertNodes.get(j);
                // getQueueAlerts() is looked up directly by the set id, unlike the indexed
                // collections queried by attribute name elsewhere in this method.
                AsteriskQueueAlertConfiguration alert = configurationModel.getQueueAlerts().get(alertElement.getAttribute("id").getValue());
                if (alert != null) {
                    queue.addAlert(alert.getId());
                } else {
                    logger.warn("Tried to load null queueAler for id: " + alertElement.getAttribute("id").getValue());
                }
            }
        }
        // process conference room nodes
        Nodes conferenceRoomNodes = xmlConfig.query("/Configuration/ConfRooms/ConfRoom");
        for (int i = 0; i < conferenceRoomNodes.size(); i++) {
            Element conferenceRoomElement = (Element) conferenceRoomNodes.get(i);
            Attribute idAttribute = XMLUtilities.loadXMLAttribute(conferenceRoomElement, "id", null, false, UUID.class);
            Attribute identifireAttribute = XMLUtilities.loadXMLAttribute(conferenceRoomElement, "identifier", null, false, String.class);
            Attribute displayNameAttribute = XMLUtilities.loadXMLAttribute(conferenceRoomElement, "displayName", null, false, String.class);
            AsteriskConfRoomConfiguration confRoom = new AsteriskConfRoomConfiguration(idAttribute.getValue(), displayNameAttribute.getValue(), identifireAttribute.getValue());
            configurationModel.addConfRoom(confRoom);
            Element destinationElement = XMLUtilities.loadXMLElement(conferenceRoomElement, "Destination");
            Attribute destinationExtensionAttribute = XMLUtilities.loadXMLAttribute(destinationElement, "extension", null, false, String.class);
            Attribute destinationContextAttribute = XMLUtilities.loadXMLAttribute(destinationElement, "context", null, false, String.class);
            confRoom.setDestinationExtension(destinationExtensionAttribute.getValue());
            confRoom.setDestinationContext(destinationContextAttribute.getValue());
        }
        // process parking lot nodes
        Nodes parkingLotNodes = xmlConfig.query("/Configuration/ParkingLots/ParkingLot");
        for (int i = 0; i < parkingLotNodes.size(); i++) {
            Element parkingLotElement = (Element) parkingLotNodes.get(i);
            Attribute idAttribute = XMLUtilities.loadXMLAttribute(parkingLotElement, "id", null, false, UUID.class);
            Attribute identifireAttribute = XMLUtilities.loadXMLAttribute(parkingLotElement, "identifier", null, false, String.class);
            Attribute displayNameAttribute = XMLUtilities.loadXMLAttribute(parkingLotElement, "displayName", null, false, String.class);
            AsteriskParkingLotConfiguration parkingLot = new AsteriskParkingLotConfiguration(idAttribute.getValue());
            parkingLot.setName(displayNameAttribute.getValue());
            parkingLot.setIdentifier(identifireAttribute.getValue());
            configurationModel.addParkingLot(parkingLot);
            Element destinationElement = XMLUtilities.loadXMLElement(parkingLotElement, "Destination");
            Attribute destinationExtensionAttribute = XMLUtilities.loadXMLAttribute(destinationElement, "extension", null, false, String.class);
            Attribute destinationContextAttribute = XMLUtilities.loadXMLAttribute(destinationElement, "context", null, false, String.class);
            parkingLot.setDestinationExtension(destinationExtensionAttribute.getValue());
            parkingLot.setDestinationContext(destinationContextAttribute.getValue());
        }
        // process pbx server nodes
        Nodes pbxServerNodes = xmlConfig.query("/Configuration/PBXServers/PBXServer");
        for (int i = 0; i < pbxServerNodes.size(); i++) {
            Element pbxServerElement = (Element) pbxServerNodes.get(i);
            Attribute pbxServerIdAttribute = XMLUtilities.loadXMLAttribute(pbxServerElement, "id", null, false, UUID.class);
            Attribute pbxServerDisplayNameIdAttribute = XMLUtilities.loadXMLAttribute(pbxServerElement, "displayName", null, false, String.class);
            Attribute pbxServerConnectionEnabledAttribute = XMLUtilities.loadXMLAttribute(pbxServerElement, "enabled", "false", true, Boolean.class);
            Element pbxServerConnectionElement = XMLUtilities.loadXMLElement(pbxServerElement, "Connection");
            Attribute pbxServerConnectionHostAttribute = XMLUtilities.loadXMLAttribute(pbxServerConnectionElement, "host", "localhost", true, String.class);
            Attribute pbxServerConnectionPortAttribute = XMLUtilities.loadXMLAttribute(pbxServerConnectionElement, "port", "5038", true, Integer.class);
            Attribute pbxServerConnectionUserNameAttribute = XMLUtilities.loadXMLAttribute(pbxServerConnectionElement, "username", "manager", true, String.class);
            Attribute pbxServerConnectionPasswordAttribute = XMLUtilities.loadXMLAttribute(pbxServerConnectionElement, "password", "password", true, String.class);
            Element pbxCDRServerConnectionElement = XMLUtilities.loadXMLElement(pbxServerElement, "CDRConnection");
            Attribute pbxCDRServerConnectionNameAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "name", "asteriskcdrdb", true, String.class);
            Attribute pbxCDRServerConnectionHostAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "host", "", true, String.class);
            Attribute pbxCDRServerConnectionPortAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "port", "3306", true, Integer.class);
            Attribute pbxCDRServerConnectionUserNameAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "username", "", true, String.class);
            Attribute pbxCDRServerConnectionPasswordAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "password", "", true, String.class);
            // The constructor takes the display name and the manager connection values; the
            // enabled flag and every CDR setting are set afterwards.
            AsteriskPbxServerConfiguration pbxServer = new AsteriskPbxServerConfiguration(pbxServerIdAttribute.getValue(),
                    pbxServerDisplayNameIdAttribute.getValue(),
                    pbxServerConnectionHostAttribute.getValue(),
                    Integer.parseInt(pbxServerConnectionPortAttribute.getValue()),
                    pbxServerConnectionUserNameAttribute.getValue(),
                    pbxServerConnectionPasswordAttribute.getValue());
            pbxServer.setEnabled(Boolean.parseBoolean(pbxServerConnectionEnabledAttribute.getValue()));
            pbxServer.setCdrName(pbxCDRServerConnectionNameAttribute.getValue());
            pbxServer.setCdrHost(pbxCDRServerConnectionHostAttribute.getValue());
            pbxServer.setCdrPort(Integer.parseInt(pbxCDRServerConnectionPortAttribute.getValue()));
            pbxServer.setCdrUsername(pbxCDRServerConnectionUserNameAttribute.getValue());
            pbxServer.setCdrPassword(pbxCDRServerConnectionPasswordAttribute.getValue());
            // load optional recording agent tag
            Elements recordingAgentElement = pbxServerElement.getChildElements("RecordingAgent");
            if (recordingAgentElement.size() > 0) {
                pbxServer.setRecordingAgentIdentifier(recordingAgentElement.get(0).getValue());
            }
            // Servers are de-duplicated on hashId. The first in document order is kept, and later
            // ones with the same hashId are logged and skipped but stay in the file.
            if(!configurationModel.getPbxServers().getAll("hashId", pbxServer.getHashId()).isEmpty()) {
                logger.warn("PBX server with the same hash id already added to core server instance.");
            } else {
                configurationModel.addPbxServer(pbxServer);
            }
        }
        // process voicemail agents
        Nodes voicemailAgentNodes = xmlConfig.query("/Configuration/VoicemailAgents/VoicemailAgent");
        for (int i = 0; i < voicemailAgentNodes.size(); i++) {
            Element voicemailAgentElement = (Element) voicemailAgentNodes.get(i);
            configurationModel.addVoiceMailAgentIdentifier(voicemailAgentElement.getValue());
        }
        // process user default extension configuration for user objects
        Element userElement = XMLUtilities.getOrCreateFirstChild(xmlConfig.getRootElement(), "Users");
        // Loops over every core user, not only those with a User element, so each user ends up
        // with default extension, can-set-default and call settings parameters.
        for(UserConfiguration user : coreServerConfigurationModel.getUsers()) {
            logger.debug("Loading PBX parameters for user: [user={}]", user);
            // set default extension
            boolean defaultExtSet = false;
            boolean setDefaultExtSet = false;
            // All three parameters are built up front and added at the end, whether or not a
            // stored value was found for them.
            UserConfigurationParameter defaultExtParam = new UserConfigurationParameter(user);
            defaultExtParam.setKey("com.evleren.panel.pbx.user.param.default_ext");
            UserConfigurationParameter setDefaultExtParam = new UserConfigurationParameter(user);
            setDefaultExtParam.setKey("com.evleren.panel.pbx.user.param.set_default_ext");
            UserConfigurationParameter callSettings = new UserConfigurationParameter(user);
            callSettings.setKey("com.evleren.panel.pbx.user.param.call_settings");
            // get the user element in xml, if existing
            logger.debug("Checking for user configuration object with id: {}", user.getId());
            // Only the first User element matching the id is read.
            Nodes userNodes = userElement.query("./User[@id='"+user.getId()+"']");
            if(userNodes.size() > 0) {
                logger.debug("Found user node for user: [user={}]", user);
                Element userElem = (Element) userNodes.get(0);
                // extract default extension from xml
                Element defaultExtElem = userElem.getFirstChildElement("DefaultExtension");
                if(defaultExtElem != null) {
                    Attribute defaultExtIdAttr = XMLUtilities.loadXMLAttribute(defaultExtElem, "id", null, false, String.class);
                    AsteriskExtensionConfiguration ext = configurationModel.getExtensions().get("id", defaultExtIdAttr.getValue());
                    if(ext != null) {
                        logger.debug("Found default extension for user: [user={},ext={}]", user, ext);
                        defaultExtParam.setValue(ext);
                        defaultExtSet = true;
                    }
                }
                // extract if user can set his own default extension
                Element setDefaultExtElem = userElem.getFirstChildElement("CanSetDefaultExtension");
                if(setDefaultExtElem != null) {
                    logger.debug("Found flag to allow setting of default ext for user: [user={}]", user);
                    setDefaultExtParam.setValue(new ModelObjectWrapper(Boolean.TRUE));
                    setDefaultExtSet = true;
                }
                // extract advanced user call settings
                Element callSettingsElem = XMLUtilities.loadXMLElement(userElem, "CallSettings");
                Element transferTypeElem = XMLUtilities.loadXMLElement(callSettingsElem, "TransferType", AsteriskUserCallSettingsConfig.TransferType.BLIND.toString());
                AsteriskUserCallSettingsConfig userCallSettings = new AsteriskUserCallSettingsConfig(AsteriskUserCallSettingsConfig.TransferType.valueOf(transferTypeElem.getValue()));
                callSettings.setValue(userCallSettings);
                // extract shared recording extension ids
                Element sharedRecordingExtsElem = XMLUtilities.loadXMLElement(userElem, "SharedRecordingExtensions");
                Nodes sharedRecordingExtNodes = sharedRecordingExtsElem.query("./SharedRecordingExtension");
                if(sharedRecordingExtNodes.size() > 0) {
                    // user has a shared recording extension list
                    UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> asteriskExtensionConfigurationCollection = AsteriskAdminUtils.loadOrCreateUserSharedRecordingExtensionCollection(user);
                    for (int i = 0; i < sharedRecordingExtNodes.size(); i++) {
                        Attribute sharedRecordingExtIdAttr = XMLUtilities.loadXMLAttribute((Element) sharedRecordingExtNodes.get(i), "id", null, false, UUID.class);
                        AsteriskExtensionConfiguration asteriskExtensionConfiguration = configurationModel.getExtensions().get("id", sharedRecordingExtIdAttr.getValue());
                        if (asteriskExtensionConfiguration == null) {
                            logger.warn("Failed to locate extension configuration with id:{}", sharedRecordingExtNodes.get(i).getValue());
                            continue;
                        }
                        asteriskExtensionConfigurationCollection.addElement(asteriskExtensionConfiguration);
                    }
                }
            }
            // check default extension settings
            if(!defaultExtSet) {
                logger.debug("No default extension yet found for user: [user={}]", user);
                Iterator<AsteriskExtensionConfiguration> iterator = AsteriskAdminUtils.loadOrCreateUserExtensionCollection(user).getElements().iterator();
                if(iterator.hasNext()) {
                    // configure the first extension of the user as the default automatically, if existing
                    AsteriskExtensionConfiguration ext = iterator.next();
                    defaultExtParam.setValue(ext);
                    defaultExtSet = true;
                }
            }
            // Without the CanSetDefaultExtension element the flag is set to false explicitly, so
            // the parameter always carries a value.
            if(!setDefaultExtSet) {
                logger.debug("No flag to allow setting of default ext found for user, defaulting to false: [user={}]", user);
                setDefaultExtParam.setValue(new ModelObjectWrapper(Boolean.FALSE));
            }
            // Parameters are added only after every lookup for the user is done, so listeners on
            // the user see complete values.
            user.addParameter(defaultExtParam);
            user.addParameter(setDefaultExtParam);
            user.addParameter(callSettings);
        }
    }

	/**
	 * Routes on the request's class to the matching handle overload; each cast picks the overload
	 * at compile time. A request type not listed here gets null instead of a reply.
	 */
	public Reply handleRequest(Request request) {
		logger.debug("AsteriskConfigurationManager received request: {}", request);

		if (request instanceof AsteriskCoreServerPropertiesEditRequest) {
			return handle((AsteriskCoreServerPropertiesEditRequest) request);
		} else if (request instanceof AsteriskPBXServerAddRequest) {
			return handle((AsteriskPBXServerAddRequest) request);
		} else if (request instanceof AsteriskPBXServerDeleteRequest) {
			return handle((AsteriskPBXServerDeleteRequest) request);
		} else if (request instanceof AsteriskPBXServerEditRequest) {
			return handle((AsteriskPBXServerEditRequest) request);
		} else if (request instanceof AsteriskExtensionConfigurationCreateRequest) {
			return handle((AsteriskExtensionConfigurationCreateRequest) request);
		} else if (request instanceof AsteriskExtensionConfigurationEditRequest) {
			return handle((AsteriskExtensionConfigurationEditRequest) request);
		} else if (request instanceof AsteriskExtensionConfigurationDeleteRequest) {
			return handle((AsteriskExtensionConfigurationDeleteRequest) request);

		} else if (request instanceof AsteriskQueueConfigurationCreateRequest) {
			return handle((AsteriskQueueConfigurationCreateRequest) request);
		} else if (request instanceof AsteriskQueueConfigurationEditRequest) {
			return handle((AsteriskQueueConfigurationEditRequest) request);
		} else if (request instanceof AsteriskQueueConfigurationDeleteRequest) {
			return handle((AsteriskQueueConfigurationDeleteRequest) request);
		} else if (request instanceof AsteriskQueueAlertConfigurationRequest) {
			return handle((AsteriskQueueAlertConfigurationRequest) request);

		} else if (request instanceof AsteriskConfRoomConfigurationCreateRequest) {
			return handle((AsteriskConfRoomConfigurationCreateRequest) request);
		} else if (request instanceof AsteriskConfRoomConfigurationEditRequest) {
			return handle((AsteriskConfRoomConfigurationEditRequest) request);
		} else if (request instanceof AsteriskConfRoomConfigurationDeleteRequest) {
			return handle((AsteriskConfRoomConfigurationDeleteRequest) request);
		} else if (request instanceof AsteriskParkingLotConfigurationCreateRequest) {
			return handle((AsteriskParkingLotConfigurationCreateRequest) request);
		} else if (request instanceof AsteriskParkingLotConfigurationEditRequest) {
			return handle((AsteriskParkingLotConfigurationEditRequest) request);
		} else if (request instanceof AsteriskParkingLotConfigurationDeleteRequest) {
			return handle((AsteriskParkingLotConfigurationDeleteRequest) request);
		} else if (request instanceof AsteriskUserExtensionAssociationEditRequest) {
			return handle((AsteriskUserExtensionAssociationEditRequest) request);
		} else if (request instanceof AsteriskUserSharedRecordingExtensionAssociationEditRequest) {
			return handle((AsteriskUserSharedRecordingExtensionAssociationEditRequest) request);
		} else if (request instanceof AsteriskUserCallSettingsEditRequest) {
			return handle((AsteriskUserCallSettingsEditRequest) request);
		} else if (request instanceof EnablePBXRequest) {
			return handle((EnablePBXRequest) request);
		} else if (request instanceof DisablePBXRequest) {
			return handle((DisablePBXRequest) request);
		} else if (request instanceof EnableQueueRequest) {
			return handle((EnableQueueRequest) request);
		} else if (request instanceof DisableQueueRequest) {
			return handle((DisableQueueRequest) request);
		} else if (request instanceof DefaultExtensionSaveRequest) {
			return handle((DefaultExtensionSaveRequest) request);
		} else if (request instanceof AsteriskVMAgentListEditRequest) {
			return handle((AsteriskVMAgentListEditRequest) request);
		} else if (request instanceof AsteriskExtensionGroupCreateRequest) {
			return handle((AsteriskExtensionGroupCreateRequest) request);
		} else if (request instanceof AsteriskExtensionGroupEditRequest) {
			return handle((AsteriskExtensionGroupEditRequest) request);
		} else if (request instanceof AsteriskExtensionGroupDeleteRequest) {
			return handle((AsteriskExtensionGroupDeleteRequest) request);
		} else if (request instanceof AsteriskUserStatusSyncEditRequest) {
			return handle((AsteriskUserStatusSyncEditRequest) request);
		}

		return null;
	}

	/**
	 * Actions are not supported on this channel; every call throws.
	 */
	public void handleAction(Action action) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Adds any of the four top-level elements that are missing, with the defaults parseConfig
	 * uses. It then writes the request's values and saves, and copies them into the model only
	 * after the save succeeds.
	 */
	private Reply handle(AsteriskCoreServerPropertiesEditRequest request) {
		logger.debug("Editing asterisk core server configuration: [slug={}]", serverId);

		try {
			Element configurationElement = null;
			// The existing element is used when present; otherwise a new one with default
			// attributes is appended, so the getAttribute calls further down find their targets.
			if ((configurationElement = xmlConfig.getRootElement().getFirstChildElement("Configuration")) == null) {
				configurationElement = new Element("Configuration");
				configurationElement.addAttribute(new Attribute("tenantId", ""));
				configurationElement.addAttribute(new Attribute("pageStatusEnabled", "true"));
				configurationElement.addAttribute(new Attribute("ringStatusEnabled", "true"));
				configurationElement.addAttribute(new Attribute("originateTimeout", "30000"));
				xmlConfig.getRootElement().appendChild(configurationElement);
			}

			Element musicOnHoldElement = null;
			if ((musicOnHoldElement = xmlConfig.getRootElement().getFirstChildElement("MusicOnHold")) == null) {
				musicOnHoldElement = new Element("MusicOnHold");
				musicOnHoldElement.addAttribute(new Attribute("class", "default"));
				xmlConfig.getRootElement().appendChild(musicOnHoldElement);
			}

			Element destinationElement = null;
			if ((destinationElement = xmlConfig.getRootElement().getFirstChildElement("Destination")) == null) {
				destinationElement = new Element("Destination");
				destinationElement.addAttribute(new Attribute("originatingContext", ""));
				destinationElement.addAttribute(new Attribute("redirectingContext", ""));
				xmlConfig.getRootElement().appendChild(destinationElement);
			}

			Element confBridgeElement = null;
			// ConfBridge keeps its value as text rather than as an attribute, so a new one needs
			// no attributes.
			if ((confBridgeElement = xmlConfig.getRootElement().getFirstChildElement("ConfBridge")) == null) {
				confBridgeElement = new Element("ConfBridge");
				xmlConfig.getRootElement().appendChild(confBridgeElement);
			}

			configurationElement.getAttribute("tenantId").setValue(request.getConfigurationModel().getTenantId());
			configurationElement.getAttribute("pageStatusEnabled").setValue(String.valueOf(request.getConfigurationModel().isPageStatusEnabled()));
			configurationElement.getAttribute("ringStatusEnabled").setValue(String.valueOf(request.getConfigurationModel().isRingStatusEnabled()));
			configurationElement.getAttribute("originateTimeout").setValue(String.valueOf(request.getConfigurationModel().getOriginateTimeout()));
			musicOnHoldElement.getAttribute("class").setValue(request.getConfigurationModel().getMusicOnHoldClass());
			destinationElement.getAttribute("originatingContext").setValue(request.getConfigurationModel().getOriginatingContext());
			destinationElement.getAttribute("redirectingContext").setValue(request.getConfigurationModel().getRedirectingContext());
			// Replaces the text instead of appending to it, so repeated edits leave a single Text
			// child for parseConfig to read.
			confBridgeElement.removeChildren();
			confBridgeElement.appendChild( new Text( String.valueOf( request.getConfigurationModel().getConfBridge()) ) );
			saveXmlConfiguration();
		} catch (Exception e) {
			return new AsteriskCoreServerPropertiesEditReply(e);
		}

		// setLocked brackets the batch of setters; setConfBridge runs after unlocking.
		configurationModel.setLocked(true);
		configurationModel.setTenantId(request.getConfigurationModel().getTenantId());
		configurationModel.setPageStatusEnabled(request.getConfigurationModel().isPageStatusEnabled());
		configurationModel.setRingStatusEnabled(request.getConfigurationModel().isRingStatusEnabled());
		configurationModel.setOriginateTimeout(request.getConfigurationModel().getOriginateTimeout());
		configurationModel.setOriginatingContext(request.getConfigurationModel().getOriginatingContext());
		configurationModel.setRedirectingContext(request.getConfigurationModel().getRedirectingContext());
		configurationModel.setMusicOnHoldClass(request.getConfigurationModel().getMusicOnHoldClass());
		configurationModel.setLocked(false);
		configurationModel.setConfBridge(request.getConfigurationModel().getConfBridge());

		return new AsteriskCoreServerPropertiesEditReply();
	}

	/**
	 * Rejects duplicates by display name and by hashId, and stores the server disabled. It then
	 * enables the server through the EnablePBXRequest handler so the license limit is checked in
	 * one place.
	 */
	private Reply handle(AsteriskPBXServerAddRequest request) {
		logger.debug("Adding asterisk PBX server {}", request.getPbx());

		AsteriskPbxServerConfiguration pbx = request.getPbx();

		// Check if displayName already exists
		if (configurationModel.getPbxServers().containsIndex("displayName", pbx.getDisplayName())) {
			return (new Reply(new ConfigurationException("A PBX server with the given display name already exists")));
		}

		// Check if hashId already exists
		if (configurationModel.getPbxServers().containsIndex("hashId", pbx.getHashId())) {
			return (new Reply(new ConfigurationException("A PBX server with the given connection information already exists")));
		}

		// The requested flag is remembered and the object is forced to disabled. The document
		// therefore gets enabled="false", and the enable handler's count of enabled servers does
		// not yet include this one.
		boolean isEnabled = pbx.isEnabled();
		pbx.setEnabled(false);	// force reset
		try {
			// Unlike the other create handlers, this one reports a missing PBXServers section
			// instead of creating it.
			Nodes pbxServersNode = xmlConfig.query("/Configuration/PBXServers");
			if (pbxServersNode.size() == 0)
				return (new Reply(new Exception("PBXServers xml element not found")));

			Element pbxServersElement = (Element) pbxServersNode.get(0);
			Element pbxServerElement = new Element("PBXServer");
			pbxServerElement.addAttribute(new Attribute("id", pbx.getId()));
			pbxServerElement.addAttribute(new Attribute("displayName", pbx.getDisplayName()));
			pbxServerElement.addAttribute(new Attribute("enabled", "false"));
			Element connectionElement = new Element("Connection");
			connectionElement.addAttribute(new Attribute("host", String.valueOf(pbx.getHost())));
			connectionElement.addAttribute(new Attribute("port", String.valueOf(pbx.getPort())));
			connectionElement.addAttribute(new Attribute("username", pbx.getUsername()));
			connectionElement.addAttribute(new Attribute("password", pbx.getPassword()));
			pbxServerElement.appendChild(connectionElement);
			Element cdrConnectionElement = new Element("CDRConnection");
			cdrConnectionElement.addAttribute(new Attribute("name", String.valueOf(pbx.getCdrName())));
			cdrConnectionElement.addAttribute(new Attribute("host", String.valueOf(pbx.getCdrHost())));
			cdrConnectionElement.addAttribute(new Attribute("port", String.valueOf(pbx.getCdrPort())));
			cdrConnectionElement.addAttribute(new Attribute("username", pbx.getCdrUsername()));
			cdrConnectionElement.addAttribute(new Attribute("password", pbx.getCdrPassword()));
			pbxServerElement.appendChild(cdrConnectionElement);
			// loadXmlElement (lowercase xml) on the new element supplies the RecordingAgent child
			// that the identifier text is appended to.
			Element pbxRecAgentElement = XMLUtilities.loadXmlElement(pbxServerElement, "RecordingAgent");
			pbxRecAgentElement.appendChild(new Text(pbx.getRecordingAgentIdentifier()));
			pbxServersElement.appendChild(pbxServerElement);

			saveXmlConfiguration();
		} catch (Exception e) {
			return (new Reply(new ConfigurationException(e)));
		}

		// The server joins the model only after the save succeeded.
		configurationModel.addPbxServer(pbx);

		// If the license refuses, the server stays added but disabled, and the refusal text comes
		// back as the reply message. Example: with pbx_connections 1 and one server already
		// enabled, the new server is stored with enabled="false" and the reply carries the limit
		// message.
		if (isEnabled) {
			EnablePBXReply enablePBXReply = (EnablePBXReply) handle(new EnablePBXRequest(pbx));
			if (enablePBXReply.getException() != null)
				return (new Reply(enablePBXReply.getException()));
			else if (enablePBXReply.getMessage() != null)
				return (new Reply(enablePBXReply.getMessage()));
		}

		return (new Reply());
	}

	/**
	 * Removes the PBXServer element whose id attribute equals the request's id, saves, and then
	 * removes the server from the model. A missing element returns an error and leaves the model
	 * unchanged.
	 */
	private Reply handle(AsteriskPBXServerDeleteRequest request) {
		logger.debug("Removing asterisk PBX server {}", request.getPbx());

		AsteriskPbxServerConfiguration pbx = request.getPbx();

		try {
			// Match the id by comparing attribute values instead of building it into the XPath expression
			Nodes pbxServerNodes = xmlConfig.query("/Configuration/PBXServers/PBXServer");
			Element pbxServerElement = null;
			// Stops at the first match; String.valueOf turns a null id into the text null before
			// the comparison.
			for (int i = 0; i < pbxServerNodes.size() && pbxServerElement == null; i++) {
				Element candidate = (Element) pbxServerNodes.get(i);
				if (String.valueOf(pbx.getId()).equals(candidate.getAttributeValue("id")))
					pbxServerElement = candidate;
			}
			if (pbxServerElement == null)
				return (new Reply(new Exception("PBXServer xml element not found")));

			pbxServerElement.detach();

			saveXmlConfiguration();
		} catch (Exception e) {
			return (new Reply(e));
		}

		// removePbxServer receives the request object, not a looked-up instance.
		configurationModel.removePbxServer( pbx );
		return (new Reply());
	}

	/**
	 * Conflicts are checked only against other servers. The stored object is found by id, and the
	 * document is updated and saved before that object. A change of the enabled flag is then made
	 * through the enable or disable handler.
	 */
	private Reply handle(AsteriskPBXServerEditRequest request) {
		logger.debug("Editing asterisk PBX server {}", request.getPbx());
		
		AsteriskPbxServerConfiguration checkPbx = request.getPbx();
		
		// A display name match counts as a conflict only when it belongs to a server with another
		// id, so keeping the current name passes.
		AsteriskPbxServerConfiguration conflictPBX = configurationModel.getPbxServers().<String>get("displayName", checkPbx.getDisplayName());
		if(conflictPBX != null && !conflictPBX.getId().equals(checkPbx.getId())) {
			return new Reply(new ConfigurationException("A PBX server with the given display name already exists"));
		}
		// A hashId conflict is judged by the first server in the matching set.
		Set<AsteriskPbxServerConfiguration> conflictPBXs = configurationModel.getPbxServers().<Integer>getAll("hashId", checkPbx.getHashId());
		if(!conflictPBXs.isEmpty() && !conflictPBXs.iterator().next().getId().equals(checkPbx.getId())) {
			return new Reply(new ConfigurationException("A PBX server with the given connection information already exists"));
		}
		
		AsteriskPbxServerConfiguration pbx = configurationModel.getPbxServers().<String>get("id", checkPbx.getId());
		if(pbx == null) {
			return new Reply(new ConfigurationException("Failed to locate local PBX server with id "+checkPbx.getId()));
		}
		
		// Save to xml configuration
		try {
			// The id is quoted with xpathLiteral before it is built into the expression.
			Nodes pbxServerNode = xmlConfig.query("/Configuration/PBXServers/PBXServer[@id="+xpathLiteral(pbx.getId())+"]");
			if(pbxServerNode.size() == 0) {
				return new Reply(new ConfigurationException("Failed to locate pbx server xml element with id "+pbx.getId()));
			}
			Element pbxServerElement = (Element) pbxServerNode.get(0);
			pbxServerElement.getAttribute("displayName").setValue(checkPbx.getDisplayName());
			
			Nodes pbxConnectionNode = pbxServerElement.query("./Connection");
			if(pbxConnectionNode.size() == 0) {
				return new Reply(new ConfigurationException("Failed to locate pbx server connection xml element with id "+pbx.getId()));
			}
			Element pbxConnectionElement = (Element) pbxConnectionNode.get(0);
			pbxConnectionElement.getAttribute("host").setValue(checkPbx.getHost());
			pbxConnectionElement.getAttribute("port").setValue(String.valueOf(checkPbx.getPort()));
			pbxConnectionElement.getAttribute("username").setValue(checkPbx.getUsername());
			pbxConnectionElement.getAttribute("password").setValue(checkPbx.getPassword());
			
			Nodes pbxCDRConnectionNode = pbxServerElement.query("./CDRConnection");
			if(pbxCDRConnectionNode.size() == 0) {
				return new Reply(new ConfigurationException("Failed to locate pbx server CDR connection xml element with id "+pbx.getId()));
			}
			Element pbxCDRConnectionElement = (Element) pbxCDRConnectionNode.get(0);
			pbxCDRConnectionElement.getAttribute("name").setValue(checkPbx.getCdrName());
			pbxCDRConnectionElement.getAttribute("host").setValue(checkPbx.getCdrHost());
			pbxCDRConnectionElement.getAttribute("port").setValue(String.valueOf(checkPbx.getCdrPort()));
			pbxCDRConnectionElement.getAttribute("username").setValue(checkPbx.getCdrUsername());
			pbxCDRConnectionElement.getAttribute("password").setValue(checkPbx.getCdrPassword());
			
			// RecordingAgent is created when the element lacks it, and its text is then replaced
			// so only the new identifier remains.
			Nodes pbxRecAgentNode = pbxServerElement.query("./RecordingAgent");
			if(pbxRecAgentNode.size() == 0) {
				pbxServerElement.appendChild(new Element("RecordingAgent"));
				pbxRecAgentNode = pbxServerElement.query("./RecordingAgent");
			}
			Element pbxRecAgentElement = (Element) pbxRecAgentNode.get(0);
			pbxRecAgentElement.removeChildren();
			pbxRecAgentElement.appendChild(new Text(checkPbx.getRecordingAgentIdentifier()));
			
			saveXmlConfiguration();
		}
		catch(Exception e) {
			return new Reply(e);
		}
		
		// Update model
		pbx.setLocked(true);
		pbx.setDisplayName(checkPbx.getDisplayName());
		pbx.setHost(checkPbx.getHost());
		pbx.setPort(checkPbx.getPort());
		pbx.setUsername(checkPbx.getUsername());
		pbx.setPassword(checkPbx.getPassword());
		pbx.setCdrName(checkPbx.getCdrName());
		pbx.setCdrHost(checkPbx.getCdrHost());
		pbx.setCdrPort(checkPbx.getCdrPort());
		pbx.setCdrUsername(checkPbx.getCdrUsername());
		pbx.setCdrPassword(checkPbx.getCdrPassword());
		pbx.setRecordingAgentIdentifier(checkPbx.getRecordingAgentIdentifier());
		pbx.setLocked(false);
		
		// Check enable state
		if(pbx.isEnabled() != checkPbx.isEnabled()) {
			// Enable
			if(checkPbx.isEnabled() == true) {
				EnablePBXReply enablePBXReply = (EnablePBXReply) handle(new EnablePBXRequest(pbx));
				if(enablePBXReply.getException() != null) {
					return new Reply(enablePBXReply.getException());
				}
				if(enablePBXReply.getMessage() != null) {
					return new Reply(enablePBXReply.getMessage());
				}
			}
			// Disable
			else {
				DisablePBXReply disablePBXReply = (DisablePBXReply) handle(new DisablePBXRequest(pbx));
				if(disablePBXReply.getException() != null) {
					return new Reply(disablePBXReply.getException());
				}
			}
		}
		
		return new Reply();
	}
	
	/**
	 * Checks that the id exists and that no other extension holds the peer or the number. It
	 * rewrites the existing Extension element in place, saves, and then copies the fields into the
	 * stored configuration object.
	 */
	private Reply handle(AsteriskExtensionConfigurationEditRequest request) {
		logger.debug("Editing asterisk extension configuration: [extension={}]", request.getExtension().getExtension());
		
		AsteriskExtensionConfiguration extension = request.getExtension();
		
		// Check for an extension with same id
		AsteriskExtensionConfiguration original = null;
		// The stored object, not the request object, is what groups and users reference, so that
		// is the one updated at the end.
		if((original = configurationModel.getExtensions().<String>get("id", extension.getId())) == null) {
			return new AsteriskExtensionConfigurationEditReply(new ConfigurationException("Extension does not exist."));
		}
		// Check to see if an extension exists with this peer
		AsteriskExtensionConfiguration checkExtension = null;
		// A peer or number held by the edited extension itself is allowed; one held by another
		// extension rejects the edit.
		if((checkExtension = configurationModel.getExtensions().<String>get("peer", extension.getPeer())) != null  && !checkExtension.equals(original)) {
			return new AsteriskExtensionConfigurationEditReply(new ConfigurationException("Another extension exists with this peer."));
		}
		checkExtension = null;
		// Check to see if an extension exists with this extension number
		if((checkExtension = configurationModel.getExtensions().<String>get("extension", extension.getExtension())) != null && !checkExtension.equals(original)) {
			return new AsteriskExtensionConfigurationEditReply(new ConfigurationException("Another extension exists with this extension number."));
		}
		
		try {
			// Update Xml configuration
			Nodes extensionNode = xmlConfig.query("/Configuration/Extensions/Extension[@id="+xpathLiteral(extension.getId())+"]");
			if(extensionNode.size() == 0) {
				return new AsteriskExtensionConfigurationEditReply(new Exception("Extension xml element not found"));
			}
			Element extensionElement = (Element) extensionNode.get(0);
			
			extensionElement.getAttribute("number").setValue(extension.getExtension());
			extensionElement.getAttribute("displayName").setValue(extension.getDisplayName());
			extensionElement.getAttribute("autoAnswer").setValue(String.valueOf(extension.isAutoAnswer()));
			
			// VoiceMail is reached through loadXMLElement, while Peer, AltOriginationMethod,
			// AgentLogin and Overrides are read with getFirstChildElement. Any exception while
			// rewriting them is returned in the reply and leaves the model unchanged.
			Element voiceMailElement = XMLUtilities.loadXMLElement(extensionElement, "VoiceMail");
			voiceMailElement.getAttribute("context").setValue(extension.getVoiceMailContext());
			voiceMailElement.getAttribute("mailBox").setValue(extension.getVoiceMailBox());
			
			// Text children are removed before appending, so each element holds only the new
			// value.
			Element peerElement = extensionElement.getFirstChildElement("Peer");
			peerElement.removeChildren();
			peerElement.appendChild(new Text(extension.getPeer()));
			
			Element altOriginationMethodElement = extensionElement.getFirstChildElement("AltOriginationMethod");
			altOriginationMethodElement.removeChildren();
			altOriginationMethodElement.appendChild(new Text(extension.getAltOriginationMethod()));
			
			Element agentLoginElement = extensionElement.getFirstChildElement("AgentLogin");
			agentLoginElement.getAttribute("location").setValue(extension.getAgentLocation());
			agentLoginElement.getAttribute("interface").setValue(extension.getAgentInterface());
			agentLoginElement.getAttribute("name").setValue(extension.getAgentName());
			agentLoginElement.getAttribute("penalty").setValue(String.valueOf(extension.getAgentPenalty()));
			agentLoginElement.getAttribute("paused").setValue(String.valueOf(extension.isAgentPaused()));
			
			Element overridesElement = extensionElement.getFirstChildElement("Overrides");
			Element originatingContextElement = overridesElement.getFirstChildElement("OriginatingContext");
			originatingContextElement.removeChildren();
			originatingContextElement.appendChild(new Text(extension.getOriginatingContextOverride()));
			Element redirectingContextElement = overridesElement.getFirstChildElement("RedirectingContext");
			redirectingContextElement.removeChildren();
			redirectingContextElement.appendChild(new Text(extension.getRedirectingContextOverride()));
			Element originateTimeoutElement = overridesElement.getFirstChildElement("OriginateTimeout");
			originateTimeoutElement.removeChildren();
			originateTimeoutElement.appendChild(new Text(String.valueOf(extension.getOriginateTimeoutOverride())));
			
			saveXmlConfiguration();
		}
		catch(Exception e) {
			return new AsteriskExtensionConfigurationEditReply(e);
		}
		
		// Update configuration model
		original.setLocked(true);
		original.setDisplayName(extension.getDisplayName());
		original.setExtension(extension.getExtension());
		original.setAutoAnswer(extension.isAutoAnswer());
		original.setPeer(extension.getPeer());
		original.setVoiceMailContext(extension.getVoiceMailContext());
		original.setVoiceMailBox(extension.getVoiceMailBox());
		original.setAltOriginationMethod(extension.getAltOriginationMethod());
		original.setAgentLocation(extension.getAgentLocation());
		original.setAgentInterface(extension.getAgentInterface());
		original.setAgentName(extension.getAgentName());
		original.setAgentPenalty(extension.getAgentPenalty());
		original.setAgentPaused(extension.isAgentPaused());
		original.setOriginatingContextOverride(extension.getOriginatingContextOverride());
		original.setRedirectingContextOverride(extension.getRedirectingContextOverride());
		original.setOriginateTimeoutOverride(extension.getOriginateTimeoutOverride());
		original.setLocked(false);
		
		return new AsteriskExtensionConfigurationEditReply();
	}
	
	/**
	 * Rejects an existing id, peer or number and appends a complete Extension element in the
	 * layout parseConfig reads. After saving, it adds the request object itself to the model and
	 * to the all extensions group.
	 */
	private Reply handle(AsteriskExtensionConfigurationCreateRequest request) {
		logger.debug("Editing asterisk extension configuration: [extension={}]", request.getExtension().getExtension());
		
		AsteriskExtensionConfiguration extension = request.getExtension();
		
		// Check for an extension with same id
		if(configurationModel.getExtensions().containsIndex("id", extension.getId())) {
			return new AsteriskExtensionConfigurationCreateReply(new ConfigurationException("Extension already exists."));
		}
		// Check to see if an extension exists with this peer
		if(configurationModel.getExtensions().containsIndex("peer", extension.getPeer())) {
			return new AsteriskExtensionConfigurationCreateReply(new ConfigurationException("Another extension exists with this peer."));
		}
		// Check to see if an extension exists with this extension number
		if(configurationModel.getExtensions().containsIndex("extension", extension.getExtension())) {
			return new AsteriskExtensionConfigurationCreateReply(new ConfigurationException("Another extension exists with this extension number."));
		}
		
		try {
			// Create Xml configuration
			Element extensionsElement = null;
			// Creates the Extensions section when it is missing.
			if((extensionsElement = xmlConfig.getRootElement().getFirstChildElement("Extensions")) == null) {
				extensionsElement = new Element("Extensions");
				xmlConfig.getRootElement().appendChild(extensionsElement);
			}
			
			// The element layout mirrors what parseConfig reads, so the extension loads the same
			// way on the next start.
			Element extensionElement = new Element("Extension");
			extensionElement.addAttribute(new Attribute("id", extension.getId()));
			extensionElement.addAttribute(new Attribute("number", extension.getExtension()));
			extensionElement.addAttribute(new Attribute("displayName", extension.getDisplayName()));
			extensionElement.addAttribute(new Attribute("autoAnswer", String.valueOf(extension.isAutoAnswer())));
			
			Element voiceMailElement = new Element("VoiceMail");
			voiceMailElement.addAttribute(new Attribute("context", extension.getVoiceMailContext()));
			voiceMailElement.addAttribute(new Attribute("mailBox", extension.getVoiceMailBox()));
			extensionElement.appendChild(voiceMailElement);
			
			Element peerElement = new Element("Peer");
			peerElement.appendChild(new Text(extension.getPeer()));
			extensionElement.appendChild(peerElement);
			
			Element altOriginationMethodElement = new Element("AltOriginationMethod");
			altOriginationMethodElement.appendChild(new Text(extension.getAltOriginationMethod()));
			extensionElement.appendChild(altOriginationMethodElement);
			
			Element agentLoginElement = new Element("AgentLogin");
			agentLoginElement.addAttribute(new Attribute("location", extension.getAgentLocation()));
			agentLoginElement.addAttribute(new Attribute("interface", extension.getAgentInterface()));
			agentLoginElement.addAttribute(new Attribute("name", extension.getAgentName()));
			agentLoginElement.addAttribute(new Attribute("penalty", String.valueOf(extension.getAgentPenalty())));
			agentLoginElement.addAttribute(new Attribute("paused", String.valueOf(extension.isAgentPaused())));
			extensionElement.appendChild(agentLoginElement);
			
			Element overridesElement = new Element("Overrides");
			extensionElement.appendChild(overridesElement);
			
			Element originatingContexOverrideElement = new Element("OriginatingContext");
			originatingContexOverrideElement.appendChild(new Text(extension.getOriginatingContextOverride()));
			overridesElement.appendChild(originatingContexOverrideElement);
			
			Element redirectingContexOverrideElement = new Element("RedirectingContext");
			redirectingContexOverrideElement.appendChild(new Text(extension.getRedirectingContextOverride()));
			overridesElement.appendChild(redirectingContexOverrideElement);
			
			Element originateTimoutOverrideElement = new Element("OriginateTimeout");
			originateTimoutOverrideElement.appendChild(new Text(String.valueOf(extension.getOriginateTimeoutOverride())));
			overridesElement.appendChild(originateTimoutOverrideElement);
			
			extensionsElement.appendChild(extensionElement);
			
			saveXmlConfiguration();
		}
		catch(Exception e) {
			return new AsteriskExtensionConfigurationCreateReply(e);
		}
		
		// Update configuration model
		configurationModel.addExtension(extension);
		
		// Add to all extension group
		AsteriskExtensionGroupConfiguration allExtensionGroup = configurationModel.getExtensionGroups().<String>get("id", ExtensionGroup.allExtensionGroupConfigId);
		allExtensionGroup.addExtension(extension);
		
		return new AsteriskExtensionConfigurationCreateReply();
	}

	/**
	 * Handles each requested extension on its own. It detaches the element, removes the extension
	 * from every group holding it, clears it from users' lists and defaults, and removes it from
	 * the model. A failure skips that extension and is remembered. One save covers the whole
	 * batch, and the reply lists the removed extensions with the last exception seen.
	 */
	private Reply handle (AsteriskExtensionConfigurationDeleteRequest request) {
		Exception exception = null;
		Set<AsteriskExtensionConfiguration> deletedExtensions = new HashSet<AsteriskExtensionConfiguration>();
		
		for (AsteriskExtensionConfiguration extension : request.getExtensions()) {
			//Delete the extension from the xml configuration
			//1. Remove the extension from any extension groups which it is a member of.
			//2. Remove the extension from any users which have set it as available.
			//3. Make sure any users with the extension set as default have it unset when the extension is deleted.
			//4. Remove the extension
			
			try {
				// The id is quoted with xpathLiteral. A missing element is recorded, and that
				// extension is skipped with the model untouched.
				Nodes extensionNode = this.xmlConfig.query("/Configuration/Extensions/Extension[@id=" + xpathLiteral(String.valueOf(extension.getId())) + "]");
				
				if (extensionNode.size() == 0) {
					exception = new Exception("Extension xml element not found");
					logger.error("Exception deleting extension", exception);
					continue;
				}
				
				Element extensionElement = (Element) extensionNode.get(0);
				extensionElement.detach();
				
			} catch (Exception e) {
				exception = e;
				logger.error("Exception deleting extension", e);
				continue;
			}
			
			// The live Extension is needed to take the extension out of the live groups; when it
			// is missing the extension is skipped.
			Extension extensionObj = this.getPbxModel().getExtensions().get("configurationId", extension.getId());
			
			if (extensionObj == null) {
				//Shouldn't happen.
				logger.error("Failed to locate the extension object for extension configuration with id {}", extension.getId());
				exception = new Exception("Failed to locate the extension object for extension configuration with id {}" + extension.getId());
				continue;
			}
			//Remove the extension from any extension groups which it is a member of.
			
			ExtensionGroup extensionGroupObj;
			// Only groups whose configuration contains the extension are visited, and each needs
			// its live counterpart, found by configurationId.
			for (AsteriskExtensionGroupConfiguration config : this.configurationModel.getExtensionGroups()) {
				if (config.getExtensions().contains(extension)) {
					//Remove the extension from the extension group
					extensionGroupObj = this.getPbxModel().getExtensionGroups().get("configurationId", config.getId());
					
					if (extensionGroupObj == null) {
						//Shouldn't happen.
						logger.error("Failed to locate the extension group object for extension configuration group with id {}", extension.getId());
						exception = new Exception("Failed to locate the extension group object for extension group configuration with id {}" + extension.getId());
						continue;
					}
					
					// This class never writes the all group's members as GroupExtension elements,
					// so only named groups have an element to remove.
					if (!(config.getId().equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId))) {
					
						// The query matches a GroupExtension whose text equals the id under any
						// ExtensionGroup, and the first hit is detached.
						Nodes extensionNode = this.xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup/GroupExtensions/GroupExtension[.=" + xpathLiteral(String.valueOf(extension.getId())) + "]");
						
						if (extensionNode.size() == 0) {
							exception = new Exception("Extension group extension xml element not found");
							logger.error("Exception deleting extension", exception);
							continue;
						}
						
						Element extensionElement = (Element) extensionNode.get(0);
						extensionElement.detach();
					}
					
					// Removes the membership from both the configuration group and its live
					// counterpart.
					config.removeExtension(extension);
					extensionGroupObj.removeExtension(extensionObj);
					
					//Remove the extension from any users which have set it as available.
					UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> extensions;
					UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> sharedRecordingExtensions;
					UserConfigurationParameter param;
					AsteriskExtensionConfiguration defaultExt;
					
					// Sits inside the group loop, so this user sweep runs once per containing
					// group. It removes the extension from each user's extension and shared
					// recording lists, and clears default_ext when it points here. The user's
					// DefaultExtension element stays in the file; parseConfig ignores it on the
					// next start once the id no longer resolves.
					for (UserConfiguration userConfig : this.coreServerConfigurationModel.getUsers()) {
						extensions = AsteriskAdminUtils.loadUserExtensionCollection(userConfig);
						
						if (extensions != null) {
							extensions.removeElement(extension);
						}
						
						sharedRecordingExtensions = AsteriskAdminUtils.loadUserSharedRecordingExtensionCollection(userConfig);
						
						if (sharedRecordingExtensions != null) {
							sharedRecordingExtensions.removeElement(extension);
						}
						
						param = userConfig.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
						
						if (param != null) {
							defaultExt = (AsteriskExtensionConfiguration) param.getValue();
							
							if (defaultExt != null && defaultExt.equals(extension)) {
								logger.debug("Updating config default extension because the default extension has been deleted.");
								param.setValue(null);
							}
						}
						
					}
				}
			}
			
			//Remove the extension
			this.configurationModel.removeExtension(extension);
			
			//Remove the extension from the "all" extension group
			this.configurationModel.getExtensionGroups().get("id", ExtensionGroup.allExtensionGroupConfigId).removeExtension(extension);
			
			deletedExtensions.add(extension);
		}
		
		//Save the XML configuration
		try {
			// One save for the whole batch writes every detach made above.
			this.saveXmlConfiguration();
		} catch (Exception e1) {
			logger.error("Exception saving xml configuration", e1);
			exception = e1;
		}
		
		// Partial success is reported: the set of deleted extensions together with the last
		// recorded exception.
		if (exception != null) {
			return new AsteriskExtensionConfigurationDeleteReply(deletedExtensions, exception);
		}
		else {
			return new AsteriskExtensionConfigurationDeleteReply(deletedExtensions);
		}
		
	}
	
	/**
	 * Rejects a duplicate id or identifier, writes the Queue element with its alert references and
	 * saves. It then adds the request object to the model and runs the enable or disable handler,
	 * so the live queue and the license limit follow the requested flag.
	 */
	private Reply handle (AsteriskQueueConfigurationCreateRequest request) {
		logger.debug("Editing asterisk queue configuration: [queueIdentifier={}]", request.getQueue().getIdentifier());
		AsteriskQueueConfiguration queue = request.getQueue();
		
		//make sure the queue does not exist
		if (this.configurationModel.getQueues().containsIndex("id", queue.getId())) {
			return new AsteriskQueueConfigurationCreateReply(new ConfigurationException("Queue with the given id already exists."));
		}
		
		//make sure no queue exists with the given identifier
		if (this.configurationModel.getQueues().containsIndex("identifier", queue.getIdentifier())) {
			return new AsteriskQueueConfigurationCreateReply(new ConfigurationException("Another queue exists with this identifier."));
		}
		
		//Add the queue to the xml configuration
		try {
			Element queuesElement = null;
			
			if ((queuesElement = this.xmlConfig.getRootElement().getFirstChildElement("Queues")) == null) {
				queuesElement = new Element("Queues");
				this.xmlConfig.getRootElement().appendChild(queuesElement);
			}
			
			Element queueElement = new Element("Queue");
			queueElement.addAttribute(new Attribute("id", queue.getId()));
			queueElement.addAttribute(new Attribute("identifier", queue.getIdentifier()));
			queueElement.addAttribute(new Attribute("displayName", queue.getDisplayName()));
			// The requested flag is written as is; the enable handler may still refuse below.
			queueElement.addAttribute(new Attribute("enabled", String.valueOf(queue.isEnabled())));
			
			Element destinationElement = new Element("Destination");
			destinationElement.addAttribute(new Attribute("extension", queue.getDestinationExtension()));
			destinationElement.addAttribute(new Attribute("context", queue.getDestinationContext()));
			queueElement.appendChild(destinationElement);
			queuesElement.appendChild(queueElement);
			// Alert set references are written as QueueAlert children that carry only the id, the
			// form parseConfig reads.
			queue.getAlerts().forEach(alert->{
				Element alertElement = new Element("QueueAlert");
				alertElement.addAttribute(new Attribute("id", alert));
				queueElement.appendChild(alertElement);
			});
		
			this.saveXmlConfiguration();
		} catch (Exception e) {
			return new AsteriskQueueConfigurationCreateReply(e);
		}
		
		this.configurationModel.addQueue(queue);
		
		// The enable handler needs a live Queue under this configurationId in the pbx model,
		// otherwise it returns an exception. On a license refusal the stored object's flag is set
		// back to false, and the refusal text becomes the reply message.
		if (queue.isEnabled()) {
			EnableQueueRequest enableRequest = new EnableQueueRequest(queue);
			EnableQueueReply enableQueueReply = (EnableQueueReply) this.handle(enableRequest);
			if (enableQueueReply.getException() != null) {
				return new AsteriskQueueConfigurationCreateReply(enableQueueReply.getException());
			}
			else if (enableQueueReply.getMessage() != null){
				queue.setEnabled(false);
				return new AsteriskQueueConfigurationCreateReply(enableQueueReply.getMessage());
			}
		}
		else {
			// A disabled request still runs the disable handler, which writes enabled="false" and
			// turns the live queue off.
			DisableQueueRequest disableRequest = new DisableQueueRequest(queue);
			DisableQueueReply disableQueueReply = (DisableQueueReply) this.handle(disableRequest);
			if (disableQueueReply.getException() != null) {
				return new AsteriskQueueConfigurationCreateReply(disableQueueReply.getException());
			}
		}
		
		return new AsteriskQueueConfigurationCreateReply();
	}
	
	/**
	 * Checks that the queue exists and that its identifier is unique. It updates the Queue
	 * element, diffs its alert references against the request and saves, then applies the same
	 * changes to the stored queue. Finally it runs enable or disable to follow the requested flag.
	 */
	private Reply handle (AsteriskQueueConfigurationEditRequest request) {
		logger.debug("Editing asterisk queue configuration: [queue={}]", request.getQueue());
		AsteriskQueueConfiguration queue = request.getQueue();
		AsteriskQueueConfiguration original = null;
		//make sure the queue exist
		if ((original = this.configurationModel.getQueues().get("id", queue.getId())) == null) {
			return new AsteriskQueueConfigurationEditReply(new ConfigurationException("Queue does not exist."));
		}
		
		//make sure no queue exists with the give identifier
		AsteriskQueueConfiguration checkQueue = null;
		if ((checkQueue = this.configurationModel.getQueues().get("identifier", queue.getIdentifier())) != null && !(checkQueue.equals(original))) {
			return new AsteriskQueueConfigurationEditReply(new ConfigurationException("Another queue exists with this queue identifier."));
		}
		
		//Update the queue in the xml configuration
		Nodes queueNode = this.xmlConfig.query("/Configuration/Queues/Queue[@id=" + xpathLiteral(String.valueOf(queue.getId())) + "]");
		
		if (queueNode.size() == 0) {
			return new AsteriskQueueConfigurationEditReply(new Exception("Queue xml element not found"));
		}
		
		Element queueElement = (Element) queueNode.get(0);
		queueElement.getAttribute("displayName").setValue(queue.getDisplayName());
		queueElement.getAttribute("identifier").setValue(queue.getIdentifier());
		
		Element destinationNode = queueElement.getFirstChildElement("Destination");
		destinationNode.getAttribute("context").setValue(queue.getDestinationContext());
		destinationNode.getAttribute("extension").setValue(queue.getDestinationExtension());
		
		// alerts starts as the requested ids. Each existing element removes its id from the set;
		// elements not requested are detached and remembered, and what remains is appended.
		// Example: file A,B and request A,C detaches B into removeAlerts and appends C.
		Nodes alertNodes = queueElement.query("QueueAlert");
		Set<String> alerts = new HashSet<String>(queue.getAlerts());
		Element alertElement;
		boolean contains;
		Set<String> removeAlerts = new HashSet<String>();
		for(int i = 0; i < alertNodes.size(); ++i) {
			alertElement =  (Element) alertNodes.get(i);
			contains = alerts.remove(alertElement.getAttribute("id").getValue()); 
			if (!contains) {
				alertElement.detach();
				removeAlerts.add(alertElement.getAttribute("id").getValue());
			}
		}
		
		alerts.forEach(alertId->{
			Element alertElement1 = new Element("QueueAlert");
			alertElement1.addAttribute(new Attribute("id", alertId));
			queueElement.appendChild(alertElement1);
		});
		
		try {
			this.saveXmlConfiguration();
		} catch (Exception e) {
			return new AsteriskQueueConfigurationEditReply(e);
		}
		
		original.setLocked(true);
		original.setIdentifier(queue.getIdentifier());
		original.setDisplayName(queue.getDisplayName());
		original.setDestinationContext(queue.getDestinationContext());
		original.setDestinationExtension(queue.getDestinationExtension());
		// The stored queue gets the same diff: leftover ids are added and the detached ids
		// removed.
		alerts.forEach(original::addAlert);
		removeAlerts.forEach(original::removeAlert);
		
		original.setLocked(false);
		
		// The enabled flag is not copied above; these handlers change it, after the license check
		// when enabling.
		if (queue.isEnabled()) {
			EnableQueueRequest enableRequest = new EnableQueueRequest(queue);
			EnableQueueReply enableQueueReply = (EnableQueueReply) this.handle(enableRequest);
			if (enableQueueReply.getException() != null) {
				return new AsteriskQueueConfigurationEditReply(enableQueueReply.getException());
			}
			else if (enableQueueReply.getMessage() != null) {
				return new AsteriskQueueConfigurationEditReply(enableQueueReply.getMessage());
			}
		}
		else {
			DisableQueueRequest disableRequest = new DisableQueueRequest(queue);
			DisableQueueReply disableQueueReply = (DisableQueueReply) this.handle(disableRequest);
			if (disableQueueReply.getException() != null) {
				return new AsteriskQueueConfigurationEditReply(disableQueueReply.getException());
			}
		}
		
		return new AsteriskQueueConfigurationEditReply();
	}
	
	/**
	 * Detaches each requested Queue element and removes the queue from the model; misses are
	 * recorded and skipped. One save follows, and the reply lists the removed queues with the last
	 * exception. The alert sets a queue referred to are left in place.
	 */
	private Reply handle (AsteriskQueueConfigurationDeleteRequest request) {
		Exception exception = null;
		
		Set<AsteriskQueueConfiguration> deletedQueues = new HashSet<AsteriskQueueConfiguration>();
		
		for (AsteriskQueueConfiguration queue : request.getQueues()) {
			//Delete the queue from the xml configuration
			
			try {
				Nodes queueNode = this.xmlConfig.query("/Configuration/Queues/Queue[@id=" + xpathLiteral(String.valueOf(queue.getId())) + "]");
				
				if (queueNode.size() == 0) {
					exception = new Exception("queue xml element not found");
					logger.error("Exception deleting queue", exception);
					continue;
				}
				
				Element queueElement = (Element) queueNode.get(0);
				queueElement.detach();
				
			} catch (Exception e) {
				exception = e;
				logger.error("Exception deleting queue", e);
				continue;
			}
			
			//Remove the queue
			this.configurationModel.removeQueue(queue);
			
			deletedQueues.add(queue);
		}
		
		//Save the XML configuration
		try {
			this.saveXmlConfiguration();
		} catch (Exception e1) {
			logger.error("Exception saving xml configuration", e1);
			exception = e1;
		}
		
		if (exception != null) {
			return new AsteriskQueueConfigurationDeleteReply(deletedQueues, exception);
		}
		else {
			return new AsteriskQueueConfigurationDeleteReply(deletedQueues);
		}
		
	}
	
	/**
	 * Dispatches on the request's type; a type other than ADD, DELETE or UPDATE throws instead of
	 * replying.
	 */
	private Reply handle(AsteriskQueueAlertConfigurationRequest request) {
		switch(request.getType()) {
		case ADD:
			return this.handleQueueAlertAdd(request);
		case DELETE:
			return this.handleQueueAlertDelete(request);
		case UPDATE:
			return this.handleQueueAlertUpdate(request);
		default:
			throw new IllegalStateException("Unsupported AsteriskQueueAlertConfigurationRequest Type: " + request.getType());
		}
	}
	
	/**
	 * Handles each set on its own. A duplicate id is rejected; otherwise the QueueAlertSet element
	 * is appended and saved, and a copy of the set is added to the model. The reply lists the sets
	 * added and every exception collected.
	 */
	private Reply handleQueueAlertAdd(AsteriskQueueAlertConfigurationRequest request) {
		AsteriskQueueAlertConfiguration[] queueAlerts = request.getQueueAlerts();
		List<Exception> exceptions = new LinkedList<Exception>();
		Set<AsteriskQueueAlertConfiguration> addedQueueAlerts = new HashSet<AsteriskQueueAlertConfiguration>();
		for (AsteriskQueueAlertConfiguration queueAlert : queueAlerts) {
			
			//make sure the queue alert does not exist
			if (this.configurationModel.getQueueAlerts().containsKey(queueAlert.getId())) {
				logger.warn("Failed Adding Queue Alert - Queue Alert with the given id already exists: {}", queueAlert);
				exceptions.add(new ConfigurationException("Queue Alert with the given id already exists."));
				continue;
			}
			
			Element queueAlertsElement = null;
			// Creates the QueueAlerts section when it is missing.
			if ((queueAlertsElement = this.xmlConfig.getRootElement().getFirstChildElement("QueueAlerts")) == null) {
				queueAlertsElement = new Element("QueueAlerts");
				this.xmlConfig.getRootElement().appendChild(queueAlertsElement);
			}
			
			Element queueAlertSet = new Element("QueueAlertSet");
			queueAlertSet.addAttribute(new Attribute("id", queueAlert.getId()));
			queueAlertSet.addAttribute(new Attribute("displayName", queueAlert.getDisplayName()));
			// User and group ids are written as IncludedUser, ExcludedUser and IncludedUserGroup
			// children, the names parseConfig reads back.
			queueAlert.getIncludedUsers().forEach(iu->{
				Element includedUser = new Element("IncludedUser");
				includedUser.addAttribute(new Attribute("id", iu));
				queueAlertSet.appendChild(includedUser);
			});
			queueAlert.getExcludedUsers().forEach(eu->{
				Element excludedUser = new Element("ExcludedUser");
				excludedUser.addAttribute(new Attribute("id", eu));
				queueAlertSet.appendChild(excludedUser);
			});
			queueAlert.getIncludedUserGroups().forEach(iug->{
				Element includedUserGroup = new Element("IncludedUserGroup");
				includedUserGroup.addAttribute(new Attribute("id", iug));
				queueAlertSet.appendChild(includedUserGroup);
			});
		
			// getAlerts() maps id to alert. Each alert becomes a QueueAlert child carrying all six
			// attributes that parseConfig requires.
			queueAlert.getAlerts().forEach((id, alert)->{
				Element alertElement = new Element("QueueAlert");
				alertElement.addAttribute(new Attribute("id", alert.getId()));
				alertElement.addAttribute(new Attribute("notification", String.valueOf(alert.isNotification())));
				alertElement.addAttribute(new Attribute("type", alert.getType().name()));
				alertElement.addAttribute(new Attribute("min", String.valueOf(alert.getRange().getMin())));
				alertElement.addAttribute(new Attribute("max", String.valueOf(alert.getRange().getMax())));
				alertElement.addAttribute(new Attribute("color",String.valueOf( alert.getColor())));
				queueAlertSet.appendChild(alertElement);
			});
			queueAlertsElement.appendChild(queueAlertSet);
			// Each set is saved separately; because a save writes the whole document, the sets
			// saved before this one are on disk whatever happens next.
			try {
				this.saveXmlConfiguration();
			} catch (IOException e) {
				logger.error("Failed Adding Queue Alert - Exception saving xml configuration: {}", queueAlert, e);
				exceptions.add(e);
				continue;
			}
		
			// The model stores a copy, so later changes to the request object do not reach the
			// model; the reply set holds the request object.
			this.configurationModel.addQueueAlert((AsteriskQueueAlertConfiguration) queueAlert.copy());
			addedQueueAlerts.add(queueAlert);
		}
		
		if (!exceptions.isEmpty()) {
			return new AsteriskQueueAlertConfigurationReply(addedQueueAlerts, AsteriskQueueAlertConfigurationReply.Type.ADD, exceptions);
		}
		else {
			return new AsteriskQueueAlertConfigurationReply(addedQueueAlerts, AsteriskQueueAlertConfigurationReply.Type.ADD);
		}
	}

    /**
     * For each set it checks the model, then diffs the document's included users, excluded users,
     * included groups and alerts against the request and saves. It then replays the same diff on
     * the stored set under setLocked. Failures are collected per set and the remaining sets
     * continue.
     */
    private Reply handleQueueAlertUpdate(AsteriskQueueAlertConfigurationRequest request) {
        AsteriskQueueAlertConfiguration[] queueAlerts = request.getQueueAlerts();
        List<Exception> exceptions = new LinkedList<>();
        Set<AsteriskQueueAlertConfiguration> updatedQueueAlerts = new HashSet<>();
        for (AsteriskQueueAlertConfiguration queueAlert : queueAlerts) {
            if (configurationModel.getQueueAlerts().get(queueAlert.getId()) == null) {
                logger.warn("Failed Updating Queue Alert - Queue Alert with the given id does not exist: {}", queueAlert);
                exceptions.add(new ConfigurationException("Queue Alert does not exist."));
                continue;
            }
            // The id is quoted with xpathLiteral before being built into the expression.
            Nodes queueAlertNodes = xmlConfig.query(new StringBuilder().append("/Configuration/QueueAlerts/QueueAlertSet[@id=")
                    .append(xpathLiteral(String.valueOf(queueAlert.getId()))).append("]").toString());
            if (queueAlertNodes.size() == 0) {
                logger.warn("Failed Updating Queue Alert - Queue Alert xml element was not found: {}", queueAlert);
                exceptions.add(new Exception("Queue Alert xml element not found"));
                continue;
            }
            Element queueAlertSetElement = (Element) queueAlertNodes.get(0);
            queueAlertSetElement.getAttribute("displayName").setValue(queueAlert.getDisplayName());
            // Every list follows one diff pattern. The requested ids go into a set, each existing
            // element removes its id, elements not requested are detached and remembered, and
            // leftovers are appended. Example: file u1,u2 and request u2,u3 detaches u1 and
            // appends u3.
            Nodes includedUserNodes = queueAlertSetElement.query("IncludedUser");
            Set<String> includedUsers = new HashSet<>(queueAlert.getIncludedUsers());
            Set<String> removedIncludedUsers = new HashSet<>();
            for (int i = 0; i < includedUserNodes.size(); i++) {
                Element includedUser = (Element) includedUserNodes.get(i);
                String user = includedUser.getAttribute("id").getValue();
                boolean contained = includedUsers.remove(user);
                if (!contained) {
                    removedIncludedUsers.add(user);
                    includedUser.detach();
                }
            }
            includedUsers.forEach((iu) -> {
                Element includedUser1 = new Element("IncludedUser");
                includedUser1.addAttribute(new Attribute("id", iu));
                queueAlertSetElement.appendChild(includedUser1);
            });
            Nodes excludedUserNodes = queueAlertSetElement.query("ExcludedUser");
            Set<String> excludedUsers = new HashSet<>(queueAlert.getExcludedUsers());
            Set<String> removedExcludedUsers = new HashSet<>();
            for (int i = 0; i < excludedUserNodes.size(); i++) {
                Element excludedUser = (Element) excludedUserNodes.get(i);
                String user = excludedUser.getAttribute("id").getValue();
                boolean contained = excludedUsers.remove(user);
                if (!contained) {
                    removedExcludedUsers.add(user);
                    excludedUser.detach();
                }
            }
            excludedUsers.forEach((eu) -> {
                Element excludedUser1 = new Element("ExcludedUser");
                excludedUser1.addAttribute(new Attribute("id", eu));
                queueAlertSetElement.appendChild(excludedUser1);
            });
            Nodes includedUserGroupNodes = queueAlertSetElement.query("IncludedUserGroup");
            Set<String> includedUserGroups = new HashSet<>(queueAlert.getIncludedUserGroups());
            Set<String> removedUserGroups = new HashSet<>();
            for (int i = 0; i < includedUserGroupNodes.size(); i++) {
                Element includedUserGroup = (Element) includedUserGroupNodes.get(i);
                String userGroup = includedUserGroup.getAttribute("id").getValue();
                boolean contained = includedUserGroups.remove(userGroup);
                if (!contained) {
                    removedUserGroups.add(userGroup);
                    includedUserGroup.detach();
                }
            }
            includedUserGroups.forEach((iug) -> {
                Element includedUserGroup1 = new Element("IncludedUserGroup");
                includedUserGroup1.addAttribute(new Attribute("id", iug));
                queueAlertSetElement.appendChild(includedUserGroup1);
            });
            // Alerts are matched by id through the placeholder keys. Matched elements get every
            // attribute rewritten, unmatched request alerts are appended, and keys left in
            // xmlAlerts are the alerts to remove. Example: file a1,a2 and request a2,a3 updates
            // a2, appends a3 and detaches a1.
            Map<AlertConfiguration, Element> xmlAlerts = new HashMap<>();
            Set<AlertConfiguration> updatedAlerts = new HashSet<>();
            Set<AlertConfiguration> addAlerts = new HashSet<>();
            Nodes alertNodes = queueAlertSetElement.query("QueueAlert");
            for (int i = 0; i < alertNodes.size(); i++) {
                Element alertElement = (Element) alertNodes.get(i);
                // placeholder alert keyed by id only, used to match the existing xml elements
                xmlAlerts.put(new AlertConfiguration(alertElement.getAttribute("id").getValue(),
                        false, AlertType.CALLS_IN_QUEUE, 0, 0, 0), alertElement);
            }
            for (AlertConfiguration alert : queueAlert.getAlerts().values()) {
                Element alertElement = xmlAlerts.remove(alert);
                if (alertElement == null) {
                    alertElement = new Element("QueueAlert");
                    alertElement.addAttribute(new Attribute("id", alert.getId()));
                    alertElement.addAttribute(new Attribute("notification", String.valueOf(alert.isNotification())));
                    alertElement.addAttribute(new Attribute("type", alert.getType().name()));
                    alertElement.addAttribute(new Attribute("min", String.valueOf(alert.getRange().getMin())));
                    alertElement.addAttribute(new Attribute("max", String.valueOf(alert.getRange().getMax())));
                    alertElement.addAttribute(new Attribute("color", String.valueOf(alert.getColor())));
                    queueAlertSetElement.appendChild(alertElement);
                    addAlerts.add(alert);
                    continue;
                }
                alertElement.getAttribute("id").setValue(alert.getId());
                alertElement.getAttribute("notification").setValue(String.valueOf(alert.isNotification()));
                alertElement.getAttribute("type").setValue(alert.getType().name());
                alertElement.getAttribute("min").setValue(String.valueOf(alert.getRange().getMin()));
                alertElement.getAttribute("max").setValue(String.valueOf(alert.getRange().getMax()));
                alertElement.getAttribute("color").setValue(String.valueOf(alert.getColor()));
                updatedAlerts.add(alert);
            }
            // Only the leftovers still in the map are detached; matched entries were taken out of
            // it in the loop above.
            xmlAlerts.forEach((alert, ele) -> {
                ele.detach();
            });
            try {
                saveXmlConfiguration();
            } catch (IOException e) {
                logger.error("Failed Updating Queue Alert - Exception saving xml configuration: {}, ", queueAlert, e);
                exceptions.add(e);
                continue;
            }
            AsteriskQueueAlertConfiguration original;
            // The set is looked up again after the save. If it is gone, the document change stays
            // saved and only the model update is skipped and reported.
            if ((original = configurationModel.getQueueAlerts().get(queueAlert.getId())) == null) {
                logger.error("Failed Updating Queue Alert - Successfully updatd XML, failed to update Queue Alert in model due to Queue Alert no longer existing: {}", queueAlert);
                exceptions.add(new ConfigurationException("Successfully updatd XML, failed to update Queue Alert in model due to Queue Alert no longer existing"));
                continue;
            }
            original.setLocked(true);
            original.setDisplayName(queueAlert.getDisplayName());
            // Adds every requested id and then removes only the ids detached above, which matches
            // the lists the document now holds.
            queueAlert.getIncludedUsers().forEach((iu) -> {
                original.addIncludedUser(iu);
            });
            removedIncludedUsers.forEach((iu) -> {
                original.removeIncludedUser(iu);
            });
            queueAlert.getExcludedUsers().forEach((eu) -> {
                original.addExcludedUser(eu);
            });
            removedExcludedUsers.forEach((eu) -> {
                original.removeExcludedUser(eu);
            });
            queueAlert.getIncludedUserGroups().forEach((iug) -> {
                original.addIncludedUserGroup(iug);
            });
            removedUserGroups.forEach((iug) -> {
                original.removeIncludedUserGroup(iug);
            });
            addAlerts.forEach((alert) -> {
                original.addAlert(alert);
            });
            // Removal passes the placeholder keys, which carry only the id of each alert to drop.
            xmlAlerts.forEach((alert, ele) -> {
                original.removeAlert(alert);
            });
            updatedAlerts.forEach((alert) -> {
                original.updateAlert(alert);
            });
            original.setLocked(false);
            updatedQueueAlerts.add(queueAlert);
        }
        if (!exceptions.isEmpty()) {
            return new AsteriskQueueAlertConfigurationReply(updatedQueueAlerts, AsteriskQueueAlertConfigurationReply.Type.UPDATE, exceptions);
        }
        return new AsteriskQueueAlertConfigurationReply(updatedQueueAlerts, AsteriskQueueAlertConfigurationReply.Type.UPDATE);
    }

    /**
     * For each set, detaches every QueueAlertSet with that id and every queue's QueueAlert
     * reference to it, and saves. It then removes the set from the model and its id from every
     * queue. A missing element or a save failure is collected, and that set is skipped.
     */
    private Reply handleQueueAlertDelete(AsteriskQueueAlertConfigurationRequest request) {
        List<Exception> exceptions = new LinkedList<>();
        Set<AsteriskQueueAlertConfiguration> deletedQueueAlerts = new HashSet<>();
        for (AsteriskQueueAlertConfiguration queueAlert : request.getQueueAlerts()) {
            try {
                Nodes queueAlertNode = xmlConfig.query(new StringBuilder().append("/Configuration/QueueAlerts/QueueAlertSet[@id=")
                        .append(xpathLiteral(String.valueOf(queueAlert.getId()))).append("]").toString());
                if (queueAlertNode.size() == 0) {
                    exceptions.add(new Exception(new StringBuilder().append("Queue alert set xml element not found: ").append(queueAlert).toString()));
                    logger.warn("Failed Deleting Queue Alert - Queue alert set xml element not found: {}", queueAlert);
                    continue;
                }
                for (int i = 0; i < queueAlertNode.size(); i++) {
                    Element queueAlertElement = (Element) queueAlertNode.get(i);
                    queueAlertElement.detach();
                }
                // Queue references are removed in the same pass, so no Queue element keeps
                // pointing at the deleted set.
                Nodes queueNodes = xmlConfig.query(new StringBuilder().append("/Configuration/Queues/Queue/QueueAlert[@id=")
                        .append(xpathLiteral(String.valueOf(queueAlert.getId()))).append("]").toString());
                for (int i = 0; i < queueNodes.size(); i++) {
                    Element queueAlertElement = (Element) queueNodes.get(i);
                    queueAlertElement.detach();
                }
            } catch (Exception e) {
                exceptions.add(e);
                logger.error("Failed Deleting Queue Alert - Exception deleting queue alert set: {}", queueAlert, e);
                continue;
            }
            try {
                saveXmlConfiguration();
            } catch (Exception e) {
                logger.error("Failed Deleting Queue Alert - Exception saving xml configuration: {}, ", queueAlert, e);
                exceptions.add(e);
                continue;
            }
            configurationModel.removeQueueAlert(queueAlert);
            // Mirrors the reference cleanup on the stored queues.
            configurationModel.getQueues().forEach((queue) -> {
                queue.removeAlert(queueAlert.getId());
            });
            deletedQueueAlerts.add(queueAlert);
        }
        if (!exceptions.isEmpty()) {
            return new AsteriskQueueAlertConfigurationReply(deletedQueueAlerts, AsteriskQueueAlertConfigurationReply.Type.DELETE, exceptions);
        }
        return new AsteriskQueueAlertConfigurationReply(deletedQueueAlerts, AsteriskQueueAlertConfigurationReply.Type.DELETE);
    }

    /**
     * Requires both the configuration and the live queue, and returns at once when both are
     * already enabled. Otherwise it checks the license before writing enabled="true" and turning
     * both on. License refusals come back as a message rather than an exception.
     */
    private Reply handle(EnableQueueRequest request) {
        logger.debug("Handling EnableQueueRequest for queue {}", request.getQueue());
        // Synchronizes on this manager, the same monitor as start(), stop() and the synchronized
        // helpers, so the limit check and the enabling do not interleave with a license-driven
        // update.
        synchronized (this) {
            AsteriskQueueConfiguration queueConfiguration = configurationModel.getQueues().get("id", request.getQueue().getId());
            if (queueConfiguration == null) {
                return new EnableQueueReply(new ConfigurationException("Failed to locate queue configuration object"));
            }
            Queue queue = getPbxModel().getQueues().get("configurationId", request.getQueue().getId());
            if (queue == null) {
                return new EnableQueueReply(new ConfigurationException("Failed to locate queue"));
            }
            if (queue.isEnabled() && queueConfiguration.isEnabled()) {
                return new EnableQueueReply();
            } else {
                // No license, or no asterisk module license, refuses with a message.
                LicenseInfo licenseInfo = asteriskManager.getCoreServerLicenseModel().getLicenseInfo();
                if (licenseInfo == null) {
                    return new EnableQueueReply("Failed to enable queue: Cannot enable a queue without an installed license.");
                }
                ModuleLicenseInfo asteriskModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "asterisk");
                if (asteriskModuleLicense == null) {
                    return new EnableQueueReply("Failed to enable queue: Cannot enable a queue without an installed asterisk module license.");
                }
                ModuleLicensePropertyInfo queueLimitProperty = asteriskModuleLicense.getProperties().get("key", "queues");
                // Without a "queues" property the limit stays 0, so every enable is refused
                // because 0 enabled queues is already >= 0. A value that does not parse returns an
                // exception. Example: with queues set to 5 and five queue configurations flagged
                // enabled, the request is refused.
                int queueLimit = 0;
                try {
                    if (queueLimitProperty != null) {
                        queueLimit = Integer.parseInt(queueLimitProperty.getValue());
                    }
                } catch (Exception e) {
                    return new EnableQueueReply(new ConfigurationException("Failed to enable queue:", e));
                }
                // a limit of -1 means unlimited
                if (queueLimit != -1 && configurationModel.getQueues().getAll("enabled", true).size() >= queueLimit) {
                    return new EnableQueueReply("Failed to enable queue: The enabled queue limit has been reached. Disable another queue or upgrade your license to enable this queue.");
                }
            }
            try {
                // save=true writes the attribute and saves before the flags change.
                enableQueue(queue, true);
            } catch (Exception e) {
                return new EnableQueueReply(new ConfigurationException("Failed to enable queue", e));
            }
            return new EnableQueueReply();
        }
    }

    /**
     * Disables without any license check; only the live queue and its configuration must exist.
     */
    private Reply handle(DisableQueueRequest request) {
        logger.debug("Handling DisableQueueRequest for user {}", request.getQueue());
        synchronized (this) {
            Queue queue = getPbxModel().getQueues().get("configurationId", request.getQueue().getId());
            if (queue == null) {
                return new DisableQueueReply(new ConfigurationException("Failed to locate queue"));
            }
            try {
                // Writes enabled="false", saves, and turns both flags off.
                disableQueue(queue, true);
            } catch (Exception e) {
                return new DisableQueueReply(new ConfigurationException("Failed to disable queue", e));
            }
        }
        return new DisableQueueReply();
    }

    /**
     * Rejects a duplicate id or identifier, appends a ConfRoom element with its Destination and
     * saves, then adds the request object to the model. The room's name is stored as the
     * displayName attribute.
     */
    private Reply handle(AsteriskConfRoomConfigurationCreateRequest request) {
        logger.debug("Creating asterisk conf room configuration: [identifier={}]", request.getConfRoom().getIdentifier());
        AsteriskConfRoomConfiguration confRoom = request.getConfRoom();
        if (configurationModel.getConfRooms().containsIndex("id", confRoom.getId())) {
            return new AsteriskConfRoomConfigurationCreateReply(new ConfigurationException("Conference room already exists."));
        }
        if (configurationModel.getConfRooms().containsIndex("identifier", confRoom.getIdentifier())) {
            return new AsteriskConfRoomConfigurationCreateReply(new ConfigurationException("Another conference room exists with this identifier."));
        }
        try {
            Element confRoomsElement = null;
            if ((confRoomsElement = xmlConfig.getRootElement().getFirstChildElement("ConfRooms")) == null) {
                confRoomsElement = new Element("ConfRooms");
                xmlConfig.getRootElement().appendChild(confRoomsElement);
            }
            Element confRoomElement = new Element("ConfRoom");
            confRoomElement.addAttribute(new Attribute("id", confRoom.getId()));
            confRoomElement.addAttribute(new Attribute("identifier", confRoom.getIdentifier()));
            confRoomElement.addAttribute(new Attribute("displayName", confRoom.getName()));
            Element destinationElement = new Element("Destination");
            destinationElement.addAttribute(new Attribute("extension", confRoom.getDestinationExtension()));
            destinationElement.addAttribute(new Attribute("context", confRoom.getDestinationContext()));
            confRoomElement.appendChild(destinationElement);
            confRoomsElement.appendChild(confRoomElement);
            saveXmlConfiguration();
        } catch (Exception e) {
            return new AsteriskConfRoomConfigurationCreateReply(e);
        }
        // Added to the model only after a successful save.
        configurationModel.addConfRoom(confRoom);
        return new AsteriskConfRoomConfigurationCreateReply();
    }

    /**
     * Follows the order check, update document, save, update model. A match on the room's own
     * identifier is allowed, so the identifier may stay the same.
     */
    private Reply handle(AsteriskConfRoomConfigurationEditRequest request) {

        logger.debug("Editing asterisk conf room configuration: [identifier={}]", request.getConfRoom()
                .getIdentifier());

        // ---
        // First we need to make sure we can find the conf room model object
        // ---
        AsteriskConfRoomConfiguration confRoom = request.getConfRoom();
        AsteriskConfRoomConfiguration original = null;
        if ((original = configurationModel.getConfRooms().get("id", confRoom.getId())) == null) {
            return new AsteriskConfRoomConfigurationEditReply(new ConfigurationException("Conference room does not exist."));
        }

        // ---
        // Next, make sure the identifier is not being used by anyone else
        // ---
        AsteriskConfRoomConfiguration checkConfRoom = null;
        if ((checkConfRoom = configurationModel.getConfRooms().get("identifier",
                confRoom.getIdentifier())) != null) {
            if (!checkConfRoom.equals(original)) {
                return new AsteriskConfRoomConfigurationEditReply(new ConfigurationException(
                        "Another conference room exists with this identifier."));
            }
        }

        // ---
        // Now we will update the conf room element in the xml document
        // ---
        try {
            Nodes confRoomNode = this.xmlConfig.query("/Configuration/ConfRooms/ConfRoom[@id=" + xpathLiteral(confRoom.getId())
                    + "]");
            if (confRoomNode.size() == 0) {
                return new AsteriskConfRoomConfigurationEditReply(new Exception("Conference room xml element not found"));
            }

            // ---
            // Update the attributes of the existing node
            // ---
            Element confRoomElement = (Element) confRoomNode.get(0);
            // Expects the element to carry displayName, identifier and a Destination child, as the
            // create handler writes and parseConfig requires.
            confRoomElement.getAttribute("displayName").setValue(confRoom.getName());
            confRoomElement.getAttribute("identifier").setValue(confRoom.getIdentifier());
            Element destinationNode = confRoomElement.getFirstChildElement("Destination");
            destinationNode.getAttribute("context").setValue(confRoom.getDestinationContext());
            destinationNode.getAttribute("extension").setValue(confRoom.getDestinationExtension());

            // ---
            // Write the new cxml document to the file system
            // ---
            saveXmlConfiguration();

        } catch (Exception e) {
            return new AsteriskConfRoomConfigurationEditReply(e);
        }

        // ---
        // Now we can update the model
        // ---
        original.setLocked(true);
        // setLocked brackets the four setters on the stored room.
        original.setName(confRoom.getName());
        original.setIdentifier(confRoom.getIdentifier());
        original.setDestinationContext(confRoom.getDestinationContext());
        original.setDestinationExtension(confRoom.getDestinationExtension());
        original.setLocked(false);

        return new AsteriskConfRoomConfigurationEditReply();
    }

    /**
     * Same batch pattern as the queue delete: detach and model removal per room, one save, and a
     * reply with the removed rooms and the last exception.
     */
    private Reply handle(AsteriskConfRoomConfigurationDeleteRequest request) {

        Exception exception = null;

        // ---
        // For keeping track of the conference rooms that were succesfully removed
        // ---
        Set<AsteriskConfRoomConfiguration> deletedConfRooms = new HashSet<AsteriskConfRoomConfiguration>();

        for (AsteriskConfRoomConfiguration confRoom : request.getConfRooms()) {
            try {
                Nodes confRoomNode = this.xmlConfig.query("/Configuration/ConfRooms/ConfRoom[@id="
                        + xpathLiteral(confRoom.getId()) + "]");
                if (confRoomNode.size() == 0) {
                    exception = new Exception("Conference room xml element not found");
                    logger.error("Exception deleting conference room", exception);
                    continue;
                }

                // ---
                // Remove the old node
                // ---
                Element confRoomElement = (Element) confRoomNode.get(0);
                confRoomElement.detach();

            } catch (Exception e) {
                exception = e;
                logger.error("Exception deleting conf room", e);
                continue;
            }
            // Reached only when the element was found and detached.
            this.configurationModel.removeConfRoom(confRoom);
            deletedConfRooms.add(confRoom);
        }

        try {
            saveXmlConfiguration();
        } catch (Exception e) {
            logger.error("Exception saving xml configuration", e);
            exception = e;
        }

        if (exception != null) {
            return new AsteriskConfRoomConfigurationDeleteReply(deletedConfRooms, exception);
        } else {
            return new AsteriskConfRoomConfigurationDeleteReply(deletedConfRooms);
        }
    }

    /**
     * Same flow as the conference room create: duplicate checks on id and identifier, a ParkingLot
     * element with a Destination, a save, and only then the model.
     */
    private Reply handle(AsteriskParkingLotConfigurationCreateRequest request) {

        logger.debug("Creating asterisk parking lot configuration: [identifier={}]", request.getParkingLot()
                .getIdentifier());

        // ---
        // First verify that a parking lot with this id and identifier
        // does not already exist
        // ---
        AsteriskParkingLotConfiguration parkingLot = request.getParkingLot();
        if (this.configurationModel.getParkingLots().containsIndex("id", parkingLot.getId())) {
            return new AsteriskParkingLotConfigurationCreateReply(new ConfigurationException(
                    "parking lot room already exists."));
        }
        if (this.configurationModel.getParkingLots().containsIndex("identifier", parkingLot.getIdentifier())) {
            return new AsteriskParkingLotConfigurationCreateReply(new ConfigurationException(
                    "Another parking lot exists with this identifier."));
        }

        // ---
        // Now we will add the parking lot element to the xml document
        // ---
        try {
            Element parkingLotsElement = null;
            if ((parkingLotsElement = this.xmlConfig.getRootElement().getFirstChildElement("ParkingLots")) == null) {
                parkingLotsElement = new Element("ParkingLots");
                this.xmlConfig.getRootElement().appendChild(parkingLotsElement);
            }
            Element parkingLotElement = new Element("ParkingLot");
            parkingLotElement.addAttribute(new Attribute("id", parkingLot.getId()));
            parkingLotElement.addAttribute(new Attribute("identifier", parkingLot.getIdentifier()));
            parkingLotElement.addAttribute(new Attribute("displayName", parkingLot.getName()));
            Element destinationElement = new Element("Destination");
            destinationElement.addAttribute(new Attribute("extension", parkingLot.getDestinationExtension()));
            destinationElement.addAttribute(new Attribute("context", parkingLot.getDestinationContext()));
            parkingLotElement.appendChild(destinationElement);
            parkingLotsElement.appendChild(parkingLotElement);

            // ---
            // Write the new cxml document to the file system
            // ---
            saveXmlConfiguration();

        } catch (Exception e) {
            return new AsteriskParkingLotConfigurationCreateReply(e);
        }

        // The request object becomes the stored instance after the save succeeded.
        this.configurationModel.addParkingLot(parkingLot);
        return new AsteriskParkingLotConfigurationCreateReply();
    }

    /**
     * Same pattern as the conference room edit: existence and identifier checks, element update,
     * save, then the stored object under setLocked.
     */
    private Reply handle(AsteriskParkingLotConfigurationEditRequest request) {

        logger.debug("Editing asterisk parking lot configuration: [identifier={}]", request.getParkingLot()
                .getIdentifier());

        // ---
        // First we need to make sure we can find the parkinglot model object
        // ---
        AsteriskParkingLotConfiguration parkingLot = request.getParkingLot();
        AsteriskParkingLotConfiguration original = null;
        if ((original = this.configurationModel.getParkingLots().get("id",
                parkingLot.getId())) == null) {
            return new AsteriskParkingLotConfigurationEditReply(new ConfigurationException("Parking lot does not exist."));
        }

        // ---
        // Next, make sure the identifier is not being used by anyone else
        // ---
        AsteriskParkingLotConfiguration checkParkingLot = null;
        if ((checkParkingLot = this.configurationModel.getParkingLots().get(
                "identifier", parkingLot.getIdentifier())) != null) {
            if (!checkParkingLot.equals(original)) {
                return new AsteriskParkingLotConfigurationEditReply(new ConfigurationException(
                        "Another parking lot exists with this identifier."));
            }
        }

        // ---
        // Now we will update the parking lot element in the xml document
        // ---
        try {
            Nodes parkingLotNode = this.xmlConfig.query("/Configuration/ParkingLots/ParkingLot[@id="
                    + xpathLiteral(parkingLot.getId()) + "]");
            if (parkingLotNode.size() == 0) {
                return new AsteriskParkingLotConfigurationEditReply(new Exception("Parking lot xml element not found"));
            }

            // ---
            // Update the attributes of the existing node
            // ---
            Element parkingLotElement = (Element) parkingLotNode.get(0);
            parkingLotElement.getAttribute("displayName").setValue(parkingLot.getName());
            parkingLotElement.getAttribute("identifier").setValue(parkingLot.getIdentifier());
            Element destinationNode = parkingLotElement.getFirstChildElement("Destination");
            destinationNode.getAttribute("context").setValue(parkingLot.getDestinationContext());
            destinationNode.getAttribute("extension").setValue(parkingLot.getDestinationExtension());

            // ---
            // Write the new cxml document to the file system
            // ---
            saveXmlConfiguration();

        } catch (Exception e) {
            return new AsteriskParkingLotConfigurationEditReply(e);
        }

        // ---
        // Now we can update the model
        // ---
        original.setLocked(true);
        // Runs only after the save; setLocked brackets these setters on the stored lot.
        original.setName(parkingLot.getName());
        original.setIdentifier(parkingLot.getIdentifier());
        original.setDestinationContext(parkingLot.getDestinationContext());
        original.setDestinationExtension(parkingLot.getDestinationExtension());
        original.setLocked(false);

        return new AsteriskParkingLotConfigurationEditReply();
    }

    /**
     * Batch delete like the conference rooms, except that the reply carries only the last
     * exception and no list of removed lots.
     */
    private Reply handle(AsteriskParkingLotConfigurationDeleteRequest request) {

        Exception exception = null;

        for (AsteriskParkingLotConfiguration parkingLot : request.getParkingLots()) {
            try {
                Nodes parkingLotNode = this.xmlConfig.query("/Configuration/ParkingLots/ParkingLot[@id="
                        + xpathLiteral(parkingLot.getId()) + "]");
                if (parkingLotNode.size() == 0) {
                    exception = new Exception("Parking lot xml element not found");
                    logger.error("Exception deleting parking lot", exception);
                    continue;
                }

                // ---
                // Remove the old node
                // ---
                Element parkingLotElement = (Element) parkingLotNode.get(0);
                parkingLotElement.detach();

            } catch (Exception e) {
                exception = e;
                logger.error("Exception deleting parking lot", e);
                continue;
            }
            this.configurationModel.removeParkingLot(parkingLot);
        }

        try {
            saveXmlConfiguration();
        } catch (Exception e) {
            logger.error("Exception saving xml configuration", e);
            exception = e;
        }

        if (exception != null) {
            return new AsteriskParkingLotConfigurationDeleteReply(exception);
        } else {
            return new AsteriskParkingLotConfigurationDeleteReply();
        }
    }

    /**
     * Treats the request's extensions as the user's complete wanted set and visits every stored
     * extension. A User element is added where the extension is wanted but missing, and removed
     * where it is present but no longer wanted; the user's extension collection and each
     * extension's user link follow. After saving, a user without a default extension gets the
     * first requested one.
     */
    private Reply handle(AsteriskUserExtensionAssociationEditRequest request) {

        logger.debug("Handling AsteriskUserExtensionAssociationEditRequest.");

        // ---
        // First we need to get the user configuration
        // ---
        UserConfiguration originalUser = this.coreServerConfigurationModel.getUsers().get("id",
                request.getUser().getId());
        if (originalUser == null) {
            return new AsteriskUserExtensionAssociationEditReply(new Exception("Failed to locate user"));
        }

        // ---
        // Now we iterate over the total collection of extensions and determine
        // whether a user element must be added or removed
        // ---
        for (AsteriskExtensionConfiguration asteriskExtensionConfiguration : this.configurationModel.getExtensions()
                .values()) {
            logger.debug("Checking asteriskExtensionConfiguration: {}", asteriskExtensionConfiguration);
            // Every stored extension must have its element in the document; a missing one stops
            // the handler with an error, before the save.
            Nodes extensionNode = xmlConfig.query("/Configuration/Extensions/Extension[@id="
                    + xpathLiteral(asteriskExtensionConfiguration.getId()) + "]");
            if (extensionNode.size() == 0) {
                return new AsteriskUserExtensionAssociationEditReply(new Exception("Extension xml element not found"));
            }
            Element extensionElement = (Element) extensionNode.get(0);
            Nodes userNode = extensionElement.query("./User[@id=" + xpathLiteral(originalUser.getId()) + "]");

            // contains compares the stored configuration objects against the request collection's
            // elements.
            if (request.getExtensions().contains(asteriskExtensionConfiguration)) {
                // ---
                // Add user to the extension
                // ---
                if (userNode.size() == 0) {
                    try {
                        Element userElement = new Element("User");
                        userElement.addAttribute(new Attribute("id", originalUser.getId()));
                        extensionElement.appendChild(userElement);
                    } catch (Exception e) {
                        return new AsteriskUserExtensionAssociationEditReply(e);
                    }
                    // Only if the user's collection does not contain the extension yet,
                    // add it there and let the extension know its user
                    if (!AsteriskAdminUtils.loadOrCreateUserExtensionCollection(originalUser).getElements().containsIndex(
                            "id", asteriskExtensionConfiguration.getId())) {
                        logger.debug("Adding extension to user: [user={},ext={}]", originalUser,
                                asteriskExtensionConfiguration);
                        AsteriskAdminUtils.loadOrCreateUserExtensionCollection(originalUser).addElement(
                                asteriskExtensionConfiguration);

                        asteriskExtensionConfiguration.setUser(originalUser);
                    }
                }

            } else if (userNode.size() != 0) {
                // ---
                // Remove user from the extension
                // ---
                try {
                    Element userElement = (Element) userNode.get(0);
                    userElement.detach();
                } catch (Exception e) {
                    return new AsteriskUserExtensionAssociationEditReply(e);
                }

                UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> extensions = AsteriskAdminUtils.loadOrCreateUserExtensionCollection(originalUser);
                // Membership is checked before removal so the extension's user link is cleared
                // only when the user really held it.
                boolean exists = extensions.getElements().containsIndex("id", asteriskExtensionConfiguration.getId());

                AsteriskAdminUtils.loadOrCreateUserExtensionCollection(originalUser).removeElement(
                        asteriskExtensionConfiguration);

                if (exists) {
                    asteriskExtensionConfiguration.setUser(null);
                }
            }
        }

        try {
            this.saveXmlConfiguration();
        } catch (Exception e) {
            logger.error("Error saving new model to xml configuration: ", e);
            return new AsteriskUserExtensionAssociationEditReply(e);
        }

        // ---
        // Now we need to check whether there is a default extension for this user
        // ---
        UserConfigurationParameter param = originalUser.getParameters().get("key",
                "com.evleren.panel.pbx.user.param.default_ext");
        // A default is chosen only when the user has none and the request names at least one
        // extension. It goes through the DefaultExtensionSaveRequest handler so the document and
        // the parameter both change. Example: a user without default_ext associated with E1 and E2
        // gets whichever the request collection yields first.
        if ((param == null || param.getValue() == null) && !request.getExtensions().isEmpty()) {
            // ---
            // Retrieve the first extension in the list of new extensions associated to the supplied user
            // ---
            AsteriskExtensionConfiguration extension = request.getExtensions()
                    .iterator().next();

            UserExtensionConfiguration extenConfig = new UserExtensionConfiguration(originalUser, extension);
            DefaultExtensionSaveRequest defaultRequest = new DefaultExtensionSaveRequest(extenConfig);
            Reply defaultReply = this.handle(defaultRequest);
            if (defaultReply.getException() != null) {
                logger.error("Failed to save default extension", defaultReply.getException());
                return new AsteriskUserExtensionAssociationEditReply(defaultReply.getException());
            }
        }

        return new AsteriskUserExtensionAssociationEditReply();
    }

    /**
     * Uses set difference between the request and the user's current collection to find shared
     * recording extensions to add and remove. Each change goes to both the User element and the
     * collection, followed by one save. The user must already have a User element under Users.
     */
    private Reply handle(AsteriskUserSharedRecordingExtensionAssociationEditRequest request) {

        logger.debug("Handling AsteriskUserSharedRecordingExtensionAssociationEditRequest.");
        UserConfiguration originalUser = this.coreServerConfigurationModel.getUsers().get("id",
                request.getUser().getId());
        if (originalUser == null) {
            return new Reply(new IllegalStateException("Failed to locate user"));
        }
        Nodes userNode = xmlConfig.query("/Configuration/Users/User[@id=" + xpathLiteral(originalUser.getId()) + "]");
        if (userNode.size() == 0) {
            return new Reply(new IllegalStateException("User xml element not found"));
        }
        Element userElement = (Element) userNode.get(0);
        UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> asteriskExtensionConfigurations = AsteriskAdminUtils.loadOrCreateUserSharedRecordingExtensionCollection(originalUser);
        Collection<AsteriskExtensionConfiguration> requestExtensions = request.getExtensions();
        // Example: current {E1,E2} and request {E2,E3} gives added {E3} and removed {E1}; E2 is
        // left alone.
        Set<AsteriskExtensionConfiguration> addedSharedRecordingExtensions = new HashSet<AsteriskExtensionConfiguration>(
                requestExtensions);   // will be added to model and xml document
        addedSharedRecordingExtensions.removeAll(asteriskExtensionConfigurations.values());
        Set<AsteriskExtensionConfiguration> removedSharedRecordingExtensions = new HashSet<AsteriskExtensionConfiguration>(
                asteriskExtensionConfigurations.values());   // will be removed from updated model and xml document
        removedSharedRecordingExtensions.removeAll(requestExtensions);
        for (AsteriskExtensionConfiguration extension : removedSharedRecordingExtensions) {
            Nodes node = userElement.query("./SharedRecordingExtensions/SharedRecordingExtension[@id="
                    + xpathLiteral(extension.getId()) + "]");
            // A removal whose element cannot be found stops the handler with an error before the
            // save.
            if (node.size() == 0) {
                return new Reply(new IllegalArgumentException("SharedRecordingExtension xml element not found."));
            }
            ((Element) node.get(0)).detach();   // remove from xml document
            asteriskExtensionConfigurations.removeElement(extension);   // remove from updated model
        }
        for (AsteriskExtensionConfiguration extension : addedSharedRecordingExtensions) {
            // SharedRecordingExtensions is fetched through loadXMLElement for each added
            // extension.
            Element sharedRecordingExtensionsElement = XMLUtilities.loadXMLElement(userElement,
                    "SharedRecordingExtensions");
            Element sharedRecordingExtensionElement = new Element("SharedRecordingExtension");
            sharedRecordingExtensionElement.addAttribute(new Attribute("id", extension.getId()));
            sharedRecordingExtensionsElement.appendChild(sharedRecordingExtensionElement);   // add to xml document
            asteriskExtensionConfigurations.addElement(extension);   // add to updated model
        }
        try {
            this.saveXmlConfiguration();
        } catch (Exception e) {
            logger.error("Failed to save asterisk shared recording extension list", e);
            return new Reply(e);
        }
        return new Reply();
    }

    /**
     * Turns any value into an XPath 1.0 string literal. XPath 1.0 literals cannot escape quotes. A
     * value without apostrophes is wrapped in single quotes, one with apostrophes but no double
     * quotes in double quotes, and one with both is split at apostrophes and joined with concat.
     * Example: a'b"c becomes concat('a', "'", 'b"c'). A null value becomes the text null.
     */
    private static String xpathLiteral(Object value) {
        String s = String.valueOf(value);
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        StringBuilder sb = new StringBuilder("concat(");
        // The -1 limit keeps trailing empty pieces, so a value ending in an apostrophe still gets
        // its final "'" piece followed by ''.
        String[] parts = s.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(", \"'\", ");
            }
            sb.append('\'').append(parts[i]).append('\'');
        }
        return sb.append(')').toString();
    }

	/**
	 * Looks up the stored server by id and returns at once if both its enabled and proxy flags are
	 * set. Otherwise it checks the license before writing enabled="true" and setting both flags.
	 * License refusals are reply messages; lookup, parse and save failures are exceptions.
	 */
	private Reply handle(EnablePBXRequest request)
	{
		logger.debug("Handling EnablePBXRequest for pbx {}", request.getAsteriskPbxServerConfiguration());
		
		// Holds this manager's monitor, the one shared with the synchronized helpers and with
		// start().
		synchronized(this)
		{
			AsteriskPbxServerConfiguration pbx = configurationModel.getPbxServers().get("id", request.getAsteriskPbxServerConfiguration().getId());
			if (pbx == null)
				return new EnablePBXReply(new ConfigurationException("Failed to locate pbx"));
			
			/* already enabled? */
			if (pbx.isEnabled() && pbx.isProxyEnabled()) {
				return new EnablePBXReply();
			}
			
			/* need to check the license before enabling */
			LicenseInfo licenseInfo = asteriskManager.getCoreServerLicenseModel().getLicenseInfo();
			if (licenseInfo == null) {
				return new EnablePBXReply("Failed to enable pbx: Cannot enable a pbx without an installed license.");
			}
			
			ModuleLicenseInfo asteriskModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "asterisk");
			if (asteriskModuleLicense == null) {
				return new EnablePBXReply("Failed to enable pbx: Cannot enable a pbx without an installed asterisk module license.");
			}
			
			ModuleLicensePropertyInfo pbxLimitProperty = asteriskModuleLicense.getProperties().get("key", "pbx_connections");
			// A missing pbx_connections property leaves the limit at 0, so every enable is refused
			// because 0 enabled servers is already >= 0.
			int pbxLimit = 0;
			
			if (pbxLimitProperty != null) {
				try {
					pbxLimit = Integer.parseInt(pbxLimitProperty.getValue());
				} catch (Exception e) {
					return new EnablePBXReply(new ConfigurationException("Failed to enable pbx:", e));
				}
			}
			
			/* if -1 then there is no limit */
			if (pbxLimit != -1) {
				// Counts servers whose enabled flag is set. The PBX add handler keeps a new server
				// disabled until it reaches this point, so that server is not counted. Example:
				// pbx_connections 2 with two servers enabled refuses a third.
				if (configurationModel.getPbxServers().getAll("enabled", true).size() >= pbxLimit)
					return new EnablePBXReply("Failed to enable pbx: The enabled pbx limit has been reached. Disable another pbx or upgrade your license to enable this pbx.");
			}
			
			try{
				// save=true writes the attribute and saves before the in-memory flags change.
				enablePBX(pbx, true);
			}catch(Exception e){
				return new EnablePBXReply(new ConfigurationException("Failed to enable pbx", e));
			}
			
			return new EnablePBXReply();
		}
	}
	
	/**
	 * Disables a stored server without any license check, writing enabled="false" and clearing
	 * both flags.
	 */
	private Reply handle(DisablePBXRequest request)
	{
		logger.debug("Handling DisablePBXRequest for user {}", request.getAsteriskPbxServerConfiguration());
		
		synchronized(this)
		{
			AsteriskPbxServerConfiguration pbx = configurationModel.getPbxServers().get("id", request.getAsteriskPbxServerConfiguration().getId());
			if (pbx == null)
				return new DisablePBXReply(new ConfigurationException("Failed to locate pbx"));
			
			try{
				disablePBX(pbx, true);
			}catch(Exception e){
				return new DisablePBXReply(new ConfigurationException("Failed to disable pbx", e));
			}
			
			return new DisablePBXReply();
		}
	}
	
	/**
	 * A null extension clears the default: the DefaultExtension element is detached and the
	 * parameter emptied. Otherwise the extension must exist in the model. Its id is written to
	 * DefaultExtension under the user's User element, created when missing, and after the save the
	 * default_ext parameter is created if absent and set.
	 */
	private Reply handle(DefaultExtensionSaveRequest request)
	{
		UserExtensionConfiguration userExt = request.getUserExtensionConfiguration();
		logger.debug("Handling DefaultExtensionSaveRequest: [user={},ext={}]", userExt.getUser(), userExt.getExtension());
		
		UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", userExt.getUser().getId());
		if (user == null)
			return new Reply(new IllegalArgumentException("The user does not exist."));
		
		// Clearing saves only when an element was found; the parameter is emptied either way.
		if (userExt.getExtension() == null)
		{
			Nodes userNodes = xmlConfig.query("/Configuration/Users/User[@id=" + xpathLiteral(user.getId()) + "]/DefaultExtension");
			if (userNodes.size() > 0)
			{
				Element defaultElem = (Element)userNodes.get(0);
				defaultElem.detach();
				
				try {
					saveXmlConfiguration();
				} catch (IOException e) {
					return new Reply(e);
				}
			}
			
			UserConfigurationParameter param = user.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
			if (param != null)
				param.setValue(null);
			
			return new Reply();
		}
		
		AsteriskExtensionConfiguration ext = configurationModel.getExtensions().get("id", userExt.getExtension().getId());
		if (ext == null)
			return new Reply(new IllegalArgumentException("The extension does not exist."));
		
		// Users comes from loadXMLElement so a new User element has a parent to join.
		Element usersElem = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Users");
		try {
			Element defaultElem = null;
			Element userElem = null;
			Nodes userNodes = xmlConfig.query("/Configuration/Users/User[@id=" + xpathLiteral(user.getId()) + "]");
			if (userNodes.size() > 0)
			{
				/* the last matching user element is used */
				for (int i = 0; i < userNodes.size(); i++)
				{
					userElem = (Element)userNodes.get(i);
				}
			}
			else
			{
				userElem = new Element("User");
				XMLUtilities.setAttributeValue(userElem, "id", user.getId());
				usersElem.appendChild(userElem);
			}
			
			// loadXMLElement yields the DefaultExtension child, whose id attribute is then set to
			// the chosen extension.
			defaultElem = XMLUtilities.loadXMLElement(userElem, "DefaultExtension");
			XMLUtilities.setAttributeValue(defaultElem, "id", ext.getId());
			
			saveXmlConfiguration();
		} catch (Exception e) {
			return new Reply(e);
		}
		
		logger.debug("Successfully updated xml configuration for default extension, now updating values.");
		
		// The parameter changes only after the save succeeded.
		UserConfigurationParameter param = user.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext"); 
		if (param == null)
		{
			param = new UserConfigurationParameter(user);
			param.setKey("com.evleren.panel.pbx.user.param.default_ext");
			user.addParameter(param);
		}
		
		param.setValue(ext);
		
		return new Reply();
	}
	
	/**
	 * Finds or creates the user's User element, replaces the TransferType text under CallSettings,
	 * and saves. It then stores a new AsteriskUserCallSettingsConfig in the call_settings
	 * parameter, creating the parameter when absent.
	 */
	public Reply handle(AsteriskUserCallSettingsEditRequest request) {
		logger.debug("Handling AsteriskUserCallSettingsConfig for user {}" + request.getUserConfigurationId());
		
		UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", request.getUserConfigurationId());
		
		if (user == null)
			return new Reply(new IllegalArgumentException("Could not find user configuration with id " + request.getUserConfigurationId()));
		
		// Read before the document changes; it is null for a user that has no such parameter yet.
		UserConfigurationParameter callSettingsParam = user.getParameters().get("key", "com.evleren.panel.pbx.user.param.call_settings");
		Nodes userNode = xmlConfig.query("/Configuration/Users/User[@id="+xpathLiteral(request.getUserConfigurationId())+"]");
		
		Element userElem = null;
		
		if (userNode.size() == 0)
		{
			Element usersElem = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Users");
			userElem = new Element("User");
			userElem.addAttribute(new Attribute("id", request.getUserConfigurationId()));
			usersElem.appendChild(userElem);
		}
		else
		{
			userElem = (Element)userNode.get(0);
		}
		
		Element callSettingsElem = XMLUtilities.loadXMLElement(userElem, "CallSettings");
		Element transferTypeElem = XMLUtilities.loadXmlElement(callSettingsElem, "TransferType");
		
		// Clearing first leaves one text child holding the enum name that parseConfig reads back
		// with valueOf.
		transferTypeElem.removeChildren();
		transferTypeElem.appendChild(new Text(request.getCallSettings().getTransferType().toString()));
		
		try {
			saveXmlConfiguration();
		} catch (Exception e) {
			return new Reply(e);
		}

		// A new settings object built from the transfer type is stored, not the request's object.
		AsteriskUserCallSettingsConfig newCallSettingsConfig = new AsteriskUserCallSettingsConfig(request.getCallSettings().getTransferType());
		if (callSettingsParam == null)
		{
			callSettingsParam = new UserConfigurationParameter(user);
			callSettingsParam.setKey("com.evleren.panel.pbx.user.param.call_settings");
			user.addParameter(callSettingsParam);
		}
		callSettingsParam.setValue(newCallSettingsConfig);
		
		return new Reply();
	}
	
	/**
	 * The request holds the full wanted identifier list, and set differences against the model
	 * give the additions and removals. Example: model {a,b} and request {b,c} removes a and adds
	 * c. Removals are applied first, and a removal without its element stops the handler before
	 * the save.
	 */
	private Reply handle(AsteriskVMAgentListEditRequest request)
	{
		Set<String> addedAgents = new HashSet<String>(request.getAgents());
		addedAgents.removeAll(configurationModel.getVoiceMailAgentIdentifiers());
		
		Set<String> removedAgents = new HashSet<String>(configurationModel.getVoiceMailAgentIdentifiers());
		removedAgents.removeAll(request.getAgents());
		
		/* handle removed agents */
		for (String agent : removedAgents)
		{
			// Matches a VoicemailAgent by its text, quoted with xpathLiteral; only the first match
			// is detached.
			Nodes node = xmlConfig.query("/Configuration/VoicemailAgents/VoicemailAgent[.="+xpathLiteral(agent)+"]");
			if (node.size() != 0)
				((Element)node.get(0)).detach();
			else
				return new Reply(new IllegalArgumentException("VoicemailAgent xml element not found."));
			
			configurationModel.removeVoiceMailAgentIdentifier(agent);
		}
		
		for (String agent : addedAgents)
		{
			// VoicemailAgents is fetched through loadXMLElement for each added agent.
			Element agentsElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "VoicemailAgents");
			Element agentElement = new Element("VoicemailAgent");
			agentElement.appendChild(new Text(agent));
			agentsElement.appendChild(agentElement);
			
			configurationModel.addVoiceMailAgentIdentifier(agent);
		}
		
		// One save covers every removal and addition above.
		try {
			saveXmlConfiguration();
		} catch (Exception e) {
			logger.error("Failed to save asterisk voicemail agent list", e);
			return new AsteriskVMAgentListEditReply(e);
		}
		
		return new AsteriskVMAgentListEditReply();
	}
	
	/**
	 * Rejects an id or display name already in use. It builds the ExtensionGroup element, the
	 * configuration object and the live ExtensionGroup together from the request's members,
	 * resolving each to the stored configuration and the live object. The element joins the
	 * document only after every member resolves; it is then saved, and only then are both objects
	 * registered.
	 */
	public Reply handle(AsteriskExtensionGroupCreateRequest request)
	{
		AsteriskExtensionGroupConfiguration requestGroup = request.getGroup();
		
		/* cannot have duplicates */
		if (this.configurationModel.getExtensionGroups().get("id", requestGroup.getId()) != null)
		{
			return new AsteriskExtensionGroupCreateReply(new IllegalArgumentException("Configuration id already taken."));
		}
		
		/* cannot have duplicates */
		if (this.configurationModel.getExtensionGroups().get("displayName", requestGroup.getDisplayName()) != null)
		{
			return new AsteriskExtensionGroupCreateReply(new IllegalArgumentException("Display name taken by another extension group."));
		}
		
		try {
			Element extensionGroupsElement = null;
			// Creates the ExtensionGroups section when it is missing.
			if ((extensionGroupsElement = xmlConfig.getRootElement().getFirstChildElement("ExtensionGroups")) == null) {
				extensionGroupsElement = new Element("ExtensionGroups");
				xmlConfig.getRootElement().appendChild(extensionGroupsElement);
			}
			
			Element extensionGroupElement = new Element("ExtensionGroup");
			extensionGroupElement.addAttribute(new Attribute("id", requestGroup.getId()));
			extensionGroupElement.addAttribute(new Attribute("displayName", requestGroup.getDisplayName()));
			extensionGroupElement.addAttribute(new Attribute("public", Boolean.toString(requestGroup.isPublicGroup())));
			
			// All four member lists are written even when empty, so the edit handler can later
			// find GroupExtensions with getFirstChildElement.
			Element extensionsElement = new Element("GroupExtensions");
			extensionGroupElement.appendChild(extensionsElement);
			Element usersElement = new Element("GroupUsers");
			extensionGroupElement.appendChild(usersElement);
			Element viewersElement = new Element("Viewers");
			extensionGroupElement.appendChild(viewersElement);
			Element editorsElement = new Element("Editors");
			extensionGroupElement.appendChild(editorsElement);
			
			// New objects are built from the request instead of storing the request's group, and
			// their members are the stored and live instances.
			AsteriskExtensionGroupConfiguration group = new AsteriskExtensionGroupConfiguration(requestGroup.getId(), requestGroup.getDisplayName());
			ExtensionGroup extensionGroupObj = new ExtensionGroup(group.getId(), group.getDisplayName());
			group.setPublicGroup(requestGroup.isPublicGroup());
			extensionGroupObj.setPublicGroup(requestGroup.isPublicGroup());
			
			for (AsteriskExtensionConfiguration extenConfig : requestGroup.getExtensions())
			{
				Element extenElement = new Element("GroupExtension");
				extenElement.appendChild(new Text(extenConfig.getId()));
				extensionsElement.appendChild(extenElement);
				
				AsteriskExtensionConfiguration localExtenConfig = this.configurationModel.getExtensions().get("id", extenConfig.getId());
				// A missing extension throws, and the catch below turns it into the reply. The
				// group element is not yet attached, so the document is unchanged.
				if (localExtenConfig == null)
					throw new Exception("Failed to locate the extension configuration object for extension configuration id:" + extenConfig.getId());
				
				Extension extensionObj = this.getPbxModel().getExtensions().get("configurationId", extenConfig.getId());
				if (extensionObj == null)
					throw new Exception("Failed to locate the extension object for extension configuration id:" + extenConfig.getId());
				
				group.addExtension(localExtenConfig);
				extensionGroupObj.addExtension(extensionObj);
			}
			
			for (UserConfiguration user : requestGroup.getUsers())
			{
				Element userElement = new Element("GroupUser");
				userElement.appendChild(new Text(user.getId()));
				usersElement.appendChild(userElement);
				
				UserConfiguration localUser = this.coreServerConfigurationModel.getUsers().get("id", user.getId());
				// A missing user returns directly. The new element is still detached, so neither
				// the document nor the models have changed.
				if (localUser == null)
					return new AsteriskExtensionGroupCreateReply(new ConfigurationException("Local user not found for member: " + user.getId()));
				
				User liveUser = this.asteriskManager.getUserService().getByConfigurationId(user.getId());
				if (liveUser == null)
					return new AsteriskExtensionGroupCreateReply(new ConfigurationException("Live user not found for member: " + user.getId()));
				
				group.addUser(localUser);
				extensionGroupObj.addUser(liveUser);
			}
			
			for (UserConfiguration user : requestGroup.getViewers())
			{
				Element viewerElement = new Element("Viewer");
				viewerElement.appendChild(new Text(user.getId()));
				viewersElement.appendChild(viewerElement);
				
				UserConfiguration localUser = this.coreServerConfigurationModel.getUsers().get("id", user.getId());
				if (localUser == null)
					return new AsteriskExtensionGroupCreateReply(new ConfigurationException("Local user not found for viewer: " + user.getId()));
				
				User liveUser = this.asteriskManager.getUserService().getByConfigurationId(user.getId());
				if (liveUser == null)
					return new AsteriskExtensionGroupCreateReply(new ConfigurationException("Live user not found for viewer: " + user.getId()));
				
				group.addViewer(localUser);
				extensionGroupObj.addViewer(liveUser);
			}
			
			for (UserConfiguration user : requestGroup.getEditors())
			{
				Element editorElement = new Element("Editor");
				editorElement.appendChild(new Text(user.getId()));
				editorsElement.appendChild(editorElement);
				
				UserConfiguration localUser = this.coreServerConfigurationModel.getUsers().get("id", user.getId());
				if (localUser == null)
					return new AsteriskExtensionGroupCreateReply(new ConfigurationException("Local user not found for editor: " + user.getId()));
				
				User liveUser = this.asteriskManager.getUserService().getByConfigurationId(user.getId());
				if (liveUser == null)
					return new AsteriskExtensionGroupCreateReply(new ConfigurationException("Live user not found for editor: " + user.getId()));
				
				group.addEditor(localUser);
				extensionGroupObj.addEditor(liveUser);
			}
			
			// Attached only here, after every member resolved.
			extensionGroupsElement.appendChild(extensionGroupElement);
			
			// The models change only after a successful save; a save failure is caught below.
			this.saveXmlConfiguration();
			
			/* add to our models */
			this.configurationModel.addExtensionGroup(group);
			this.getPbxModel().addExtensionGroup(extensionGroupObj);
		} catch (Exception e) {
			return new AsteriskExtensionGroupCreateReply(e);
		}
		
		return new AsteriskExtensionGroupCreateReply();
	}

    /**
     * Finds the stored configuration, the live group and the ExtensionGroup element, then applies
     * the request's public flag. Named groups also get their display name, extensions and users;
     * every group gets its viewers and editors. Each list is diffed against the stored
     * configuration. The element, configuration object and live group are updated step by step,
     * with one save at the end.
     */
    public Reply handle(AsteriskExtensionGroupEditRequest request) {
        AsteriskExtensionGroupConfiguration requestConfig = request.getGroup();

        // Find local configuration for the extension group
        AsteriskExtensionGroupConfiguration localConfig = configurationModel.getExtensionGroups().get("id", requestConfig.getId());
        if(localConfig == null) {
            return new AsteriskExtensionGroupEditReply(new ConfigurationException("Failed to locate extension group configuration with id:"+requestConfig.getId()));
        }

        // Find the pbx extension group
        ExtensionGroup extensionGroup = getPbxModel().getExtensionGroups().get("configurationId", requestConfig.getId());
        if(extensionGroup == null) {
            return new AsteriskExtensionGroupEditReply(new ConfigurationException("Failed to locate extension group with configuration id:"+requestConfig.getId()));
        }

        // Load search for the xml configuration
        boolean isAllGroup = AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId.equals(localConfig.getId());
        // Matches the id attribute by string comparison through findMatchingElement.
        Element extensionGroupElement = findMatchingElement(xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup"), "id", requestConfig.getId());
        if(extensionGroupElement == null) {
            //The all ExtensionGroup must exist but may not be present in the file
            if(!isAllGroup) {
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Extension group configuration xml not found"));
            }
            // The new element carries only an id; the all group's name is fixed, so no displayName
            // is written.
            extensionGroupElement = new Element("ExtensionGroup");
            extensionGroupElement.addAttribute(new Attribute("id",requestConfig.getId()));
            XMLUtilities.getOrCreateFirstChild(xmlConfig.getRootElement(),"ExtensionGroups").appendChild(extensionGroupElement);
        }

        //save group config
        extensionGroupElement.addAttribute(new Attribute("public", Boolean.toString(requestConfig.isPublicGroup())));
        localConfig.setPublicGroup(requestConfig.isPublicGroup());
        extensionGroup.setPublicGroup(requestConfig.isPublicGroup());

        // The all group's name and its extension and user membership are fixed; for it only the
        // public flag, viewers and editors are edited.
        if(!isAllGroup) {
            extensionGroupElement.getAttribute("displayName").setValue(requestConfig.getDisplayName());
            localConfig.setDisplayName(requestConfig.getDisplayName());
            extensionGroup.setDisplayName(requestConfig.getDisplayName());

            //Add/Remove Extension items
            Set<AsteriskExtensionConfiguration> addedExtensions = new HashSet<AsteriskExtensionConfiguration>(requestConfig.getExtensions().values());
            addedExtensions.removeAll(localConfig.getExtensions().values());

            Set<AsteriskExtensionConfiguration> removedExtensions = new HashSet<AsteriskExtensionConfiguration>(localConfig.getExtensions().values());
            removedExtensions.removeAll(requestConfig.getExtensions().values());

            //Delete removed Extensions
            for(AsteriskExtensionConfiguration extension : removedExtensions) {
                // GroupExtension elements are matched by their text, which is the extension id.
                Element extensionNode = findMatchingElement(extensionGroupElement.query("./GroupExtensions/GroupExtension"), null, extension.getId());
                if(extensionNode == null) {
                    //Extension not found in xml : failure deleting
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("Extension group extension configuration xml element not found"));
                }

                //Remove the xml element
                extensionNode.detach();

                //Remove the extension group extension link
                Extension extensionObj = getPbxModel().getExtensions().get("configurationId", extension.getId());
                if(extensionObj == null) {
                    //Failed to find an extension for the extension configuration item
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("Failed to locate the extension object for extension configuration id:"+extension.getId()));
                }
                localConfig.removeExtension(extension);
                extensionGroup.removeExtension(extensionObj);
            }

            //Add new elements
            for(AsteriskExtensionConfiguration extension : addedExtensions) {
                //Add the element to the group xml element
                Element extensionElement = new Element("GroupExtension");
                extensionElement.appendChild(new Text(extension.getId()));
                // Uses the GroupExtensions child that the create handler writes; users, viewers
                // and editors below use getOrCreateFirstChild instead.
                extensionGroupElement.getFirstChildElement("GroupExtensions").appendChild(extensionElement);

                //Save the relationship to the pbx object
                AsteriskExtensionConfiguration localExtenConfig = configurationModel.getExtensions().get("id", extension.getId());
                if(localExtenConfig == null) {
                    //Failed to find an extension for the extension configuration item
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("Failed to locate the extension configuration object for extension configuration id:"+extension.getId()));
                }

                Extension extensionObj = getPbxModel().getExtensions().get("configurationId", extension.getId());
                if(extensionObj == null) {
                    //Failed to find an extension for the extension configuration item
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("Failed to locate the extension object for extension configuration id:"+extension.getId()));
                }

                //Save the extension group extension link
                localConfig.addExtension(localExtenConfig);
                extensionGroup.addExtension(extensionObj);
            }


            //Add/Remove User items
            Set<UserConfiguration> addedUsers = new HashSet<UserConfiguration>(requestConfig.getUsers().values());
            addedUsers.removeAll(localConfig.getUsers().values());

            Set<UserConfiguration> removedUsers = new HashSet<UserConfiguration>(localConfig.getUsers().values());
            removedUsers.removeAll(requestConfig.getUsers().values());

            //Delete removed Users
            for(UserConfiguration user : removedUsers) {
                Element userNode = findMatchingElement(extensionGroupElement.query("./GroupUsers/GroupUser"), null, user.getId());
                if(userNode == null) {
                    //User not found in xml : failure deleting
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("User member not found in XML: "+user.getId()));
                }

                //Remove the xml element
                userNode.detach();

                //Remove the extension group user link
                User liveUser = asteriskManager.getUserService().getByConfigurationId(user.getId());
                if(liveUser == null) {
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("Live user not found for member: "+user.getId()));
                }
                localConfig.removeUser(user);
                extensionGroup.removeUser(liveUser);
            }

            //Add new elements
            for(UserConfiguration user : addedUsers) {
                //Add the element to the group xml element
                Element userElement = new Element("GroupUser");
                userElement.appendChild(new Text(user.getId()));
                XMLUtilities.getOrCreateFirstChild(extensionGroupElement,"GroupUsers").appendChild(userElement);

                //Save the relationship to the pbx object
                UserConfiguration localUser = coreServerConfigurationModel.getUsers().get("id", user.getId());
                if(localUser == null) {
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("Local user not found for member: "+user.getId()));
                }

                User liveUser = asteriskManager.getUserService().getByConfigurationId(user.getId());
                if(liveUser == null) {
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("Live user not found for member: "+user.getId()));
                }

                //Save the extension group user link
                localConfig.addUser(localUser);
                extensionGroup.addUser(liveUser);
            }
        }

        //Add/Remove Viewer items
        Set<UserConfiguration> addedViewers = new HashSet<UserConfiguration>(requestConfig.getViewers().values());
        addedViewers.removeAll(localConfig.getViewers().values());

        Set<UserConfiguration> removedViewers = new HashSet<UserConfiguration>(localConfig.getViewers().values());
        removedViewers.removeAll(requestConfig.getViewers().values());

        //Delete removed Viewers
        for(UserConfiguration user : removedViewers) {
            Element userNode = findMatchingElement(extensionGroupElement.query("./Viewers/Viewer"), null, user.getId());
            if(userNode == null) {
                //User not found in xml : failure deleting
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Viewer not found in XML: "+user.getId()));
            }

            //Remove the xml element
            userNode.detach();

            //Remove the extension group viewer link
            User liveUser = asteriskManager.getUserService().getByConfigurationId(user.getId());
            if(liveUser == null) {
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Live user not found for viewer: "+user.getId()));
            }
            localConfig.removeViewer(user);
            extensionGroup.removeViewer(liveUser);
        }

        //Add new entries
        for(UserConfiguration user : addedViewers) {
            //Add the element to the group xml element
            Element userElement = new Element("Viewer");
            userElement.appendChild(new Text(user.getId()));
            XMLUtilities.getOrCreateFirstChild(extensionGroupElement,"Viewers").appendChild(userElement);

            //Save the relationship to the pbx object
            UserConfiguration localUser = coreServerConfigurationModel.getUsers().get("id", user.getId());
            if(localUser == null) {
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Local user not found for viewer: "+user.getId()));
            }

            User liveUser = asteriskManager.getUserService().getByConfigurationId(user.getId());
            if(liveUser == null) {
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Live user not found for viewer: "+user.getId()));
            }

            //Save the extension group viewer link
            localConfig.addViewer(localUser);
            extensionGroup.addViewer(liveUser);
        }

        //Add/Remove Editor items
        Set<UserConfiguration> addedEditors = new HashSet<UserConfiguration>(requestConfig.getEditors().values());
        addedEditors.removeAll(localConfig.getEditors().values());

        Set<UserConfiguration> removedEditors = new HashSet<UserConfiguration>(localConfig.getEditors().values());
        removedEditors.removeAll(requestConfig.getEditors().values());

        //Delete removed Editors
        for(UserConfiguration user : removedEditors) {
            Element userNode = findMatchingElement(extensionGroupElement.query("./Editors/Editor"), null, user.getId());
            if(userNode == null) {
                //User not found in xml : failure deleting
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Editor not found in XML: "+user.getId()));
            }

            //Remove the xml element
            userNode.detach();

            //Remove the extension group editor link
            User liveUser = asteriskManager.getUserService().getByConfigurationId(user.getId());
            if(liveUser == null) {
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Live user not found for editor: "+user.getId()));
            }
            localConfig.removeEditor(user);
            extensionGroup.removeEditor(liveUser);
        }

        //Add new entries
        for(UserConfiguration user : addedEditors) {
            //Add the element to the group xml element
            Element userElement = new Element("Editor");
            userElement.appendChild(new Text(user.getId()));
            XMLUtilities.getOrCreateFirstChild(extensionGroupElement,"Editors").appendChild(userElement);

            //Save the relationship to the pbx object
            UserConfiguration localUser = coreServerConfigurationModel.getUsers().get("id", user.getId());
            if(localUser == null) {
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Local user not found for editor: "+user.getId()));
            }

            User liveUser = asteriskManager.getUserService().getByConfigurationId(user.getId());
            if(liveUser == null) {
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Live user not found for editor: "+user.getId()));
            }

            //Save the extension group editor link
            localConfig.addEditor(localUser);
            extensionGroup.addEditor(liveUser);
        }

        //Save the xml configuration
        try {
            // Writes every document edit above in one save; the objects were already updated
            // before this point.
            saveXmlConfiguration();
        } catch(Exception e) {
            return new AsteriskExtensionGroupEditReply(e);
        }

        return new AsteriskExtensionGroupEditReply();
    }

    /**
     * Refuses the all group, and requires the stored configuration, the live group and the
     * element. It detaches the element, removes the configuration at once, hands the live group's
     * removal to the task executor, and then saves.
     */
    public Reply handle(AsteriskExtensionGroupDeleteRequest request) {
        AsteriskExtensionGroupConfiguration requestConfig = request.getGroup();

        // IllegalAccessException is used as the refusal exception for the all group.
        if(request.getGroup().getId().equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
            return new AsteriskExtensionGroupDeleteReply(new IllegalAccessException("Cannot delete the all extension group"));
        }

        // Find local configuration for the extension group
        AsteriskExtensionGroupConfiguration localConfig = configurationModel.getExtensionGroups().get("id", requestConfig.getId());
        if(localConfig == null) {
            return new AsteriskExtensionGroupDeleteReply(new ConfigurationException("Failed to locate extension group configuration with id:"+requestConfig.getId()));
        }

        // Find the pbx extension group
        ExtensionGroup extensionGroup = getPbxModel().getExtensionGroups().get("configurationId", requestConfig.getId());
        if(extensionGroup == null) {
            return new AsteriskExtensionGroupDeleteReply(new ConfigurationException("Failed to locate extension group with configuration id:"+requestConfig.getId()));
        }

        // Load search for the xml configuration
        Element extensionGroupElement = findMatchingElement(xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup"), "id", requestConfig.getId());
        if(extensionGroupElement == null) {
            return new AsteriskExtensionGroupDeleteReply(new ConfigurationException("Extension group configuration xml not found"));
        }
        extensionGroupElement.detach();

        //Remove from the model
        configurationModel.removeExtensionGroup(localConfig);
        // The live group is removed on the task executor, so it may still be in the pbx model when
        // this method returns.
        asteriskManager.getTaskExecutorService().execute(() -> getPbxModel().removeExtensionGroup(extensionGroup));

        //Save the xml configuration
        try {
            // A save failure is reported after both removals were already started.
            saveXmlConfiguration();
        } catch(Exception e) {
            return new AsteriskExtensionGroupDeleteReply(e);
        }

        return new AsteriskExtensionGroupDeleteReply();
    }

    /**
     * Replaces the whole status sync setup from the request: the three settings, all type mappings
     * and all priorities, in both the document and the model, and then saves. setConfiguring(true)
     * holds for the duration and is reset in finally, on failure as well.
     */
    @SuppressWarnings({"unchecked"})
    private Reply handle(AsteriskUserStatusSyncEditRequest request) {
        configurationModel.getAsteriskStatusSyncConfig().setConfiguring(true);
        try {
            Element statusSyncElem = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "StatusSync");

            // Each attribute is fetched with the same default parseConfig uses and then
            // overwritten; the model follows right after each one.
            XMLUtilities.loadXMLAttribute(statusSyncElem, "enabled", "true", true, Boolean.class).setValue(String.valueOf(request.getAsteriskStatusSyncConfig().isStatusSyncEnabled()));
            configurationModel.getAsteriskStatusSyncConfig().setStatusSyncEnabled(request.getAsteriskStatusSyncConfig().isStatusSyncEnabled());

            XMLUtilities.loadXMLAttribute(statusSyncElem, "outgoingSyncMethod", "ALL", true, String.class).setValue(String.valueOf(request.getAsteriskStatusSyncConfig().getOutgoingSyncMethod()));
            configurationModel.getAsteriskStatusSyncConfig().setOutgoingSyncMethod(request.getAsteriskStatusSyncConfig().getOutgoingSyncMethod());

            XMLUtilities.loadXMLAttribute(statusSyncElem, "incomingSyncMethod", "DEFAULT", true, String.class).setValue(String.valueOf(request.getAsteriskStatusSyncConfig().getIncomingSyncMethod()));
            configurationModel.getAsteriskStatusSyncConfig().setIncomingSyncMethod(request.getAsteriskStatusSyncConfig().getIncomingSyncMethod());

            //Remove the Status Type Mapping element if it is present
            Nodes statusMappingNodes = xmlConfig.query("/Configuration/StatusSync/StatusTypeMappings");
            if(statusMappingNodes.size() != 0) {
                ((Element)statusMappingNodes.get(0)).detach();
            }

            //Remove the local status type mapping
            for(AsteriskUserStatusTypeMapping mapping : configurationModel.getAsteriskStatusSyncConfig().getAsteriskUserStatusTypeMappings()) {
                configurationModel.getAsteriskStatusSyncConfig().removeAsteriskUserStatusTypeMapping(mapping);
            }

            //Add the mapping
            Element statusTypeMappingsElem = XMLUtilities.loadXMLElement(statusSyncElem, "StatusTypeMappings");
            // Each mapping is rebuilt from descriptors found by identifier, so the model holds
            // this model's and the core model's own instances. An unknown identifier throws a
            // ConfigurationException, which becomes the reply.
            for(AsteriskUserStatusTypeMapping mapping : request.getAsteriskStatusSyncConfig().getAsteriskUserStatusTypeMappings()) {
                Element statusTypeElem = new Element("StatusTypeMapping");
                statusTypeMappingsElem.appendChild(statusTypeElem);

                Element serverTypeElem = new Element("ServerStatusType");
                serverTypeElem.appendChild(new Text(mapping.getServerType().getIdentifier()));
                statusTypeElem.appendChild(serverTypeElem);

                Element asteriskTypeElem = new Element("AsteriskStatusType");
                asteriskTypeElem.appendChild(new Text(mapping.getAsteriskType().getIdentifier()));
                statusTypeElem.appendChild(asteriskTypeElem);

                //Save the mapping to the local configuration model
                //map the asterisk status type
                AsteriskUserStatusTypeConfigDescriptor asteriskType = configurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier", mapping.getAsteriskType().getIdentifier());
                if(asteriskType == null) {
                    throw new ConfigurationException("Failed to save mapping: The asterisk status type descriptor "+mapping.getAsteriskType().getIdentifier()+" could not be found");
                }

                //map the server status type
                UserStatusTypeConfigDescriptor serverType = coreServerConfigurationModel.getUserStatusTypeConfigDescriptors().get("identifier", mapping.getServerType().getIdentifier());
                if(serverType == null) {
                    throw new ConfigurationException("Failed to save mapping: The server status type descriptor "+mapping.getServerType().getIdentifier()+" could not be found");
                }

                configurationModel.getAsteriskStatusSyncConfig().addAsteriskUserStatusTypeMapping(new AsteriskUserStatusTypeMapping(asteriskType,serverType));
            }


            //Remove the Status Priorities element if it is present
            Nodes statusPrioritiesNodes = xmlConfig.query("/Configuration/StatusSync/StatusPriorities");
            if(statusPrioritiesNodes.size() != 0) {
                ((Element)statusPrioritiesNodes.get(0)).detach();
            }

            //Add the new status priorities
            Element statusPrioritiesElem = XMLUtilities.loadXMLElement(statusSyncElem, "StatusPriorities");
            // Example: an entry away=7 writes identifier="away" priority="7" and sets that
            // descriptor's priority to 7.
            for(Map.Entry<String,Integer> priority : request.getStatusPriorities().entrySet()) {
                Element statusPriorityElem = new Element("StatusPriority");
                statusPrioritiesElem.appendChild(statusPriorityElem);

                //Add the status mapping identifier
                statusPriorityElem.addAttribute(new Attribute("identifier",priority.getKey()));

                //Add the priority
                statusPriorityElem.addAttribute(new Attribute("priority", String.valueOf(priority.getValue())));

                //Update the live config
                AsteriskUserStatusTypeConfigDescriptor descriptor = configurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier",priority.getKey());
                if(descriptor == null) {
                    throw new ConfigurationException("Failed to update status type proirity: "+priority.getKey()+" is not a valid status type");
                }
                descriptor.setPriority(priority.getValue().intValue());
            }


            //Save the xml configuration
            saveXmlConfiguration();
        } catch(Exception e) {
            return new Reply(e);
        } finally {
            configurationModel.getAsteriskStatusSyncConfig().setConfiguring(false);
        }

        return new Reply();
    }

    /**
     * Returns the first candidate whose attribute equals value as a string, or whose text content
     * does when attributeName is null, and null when none matches. A null value is compared as the
     * text null.
     */
    private static Element findMatchingElement(Nodes candidates, String attributeName, String value) {
        String expected = String.valueOf(value);
        for(int i = 0; i < candidates.size(); i++) {
            Element element = (Element) candidates.get(i);
            String actual = attributeName == null ? element.getValue() : element.getAttributeValue(attributeName);
            if(expected.equals(actual)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Saves the xml configuration.
     *
     * @throws IOException
     */
    private synchronized void saveXmlConfiguration() throws IOException {
        // Writes the whole in-memory document, so every pending change from any handler reaches
        // the file with this call.
        XMLUtilities.writeXML(asteriskManager.getConfigPath() + File.separator + "asterisk.xml", xmlConfig);
    }

    /**
     * Brings the stored PBX flags in line with the license, at start() and on every licenseInfo
     * change. With limit -1 each server's stored flag is applied without saving. With a numeric
     * limit, enabled servers in iteration order stay on up to the limit, and every other server is
     * disabled with enabled="false" saved. Without a license or an asterisk module, all are
     * disabled in memory only, so the stored flags return once a license arrives.
     */
    public synchronized void updateEnabledPBXs() {
        logger.debug("Updating enabled PBXs");
        LicenseInfo licenseInfo = asteriskManager.getCoreServerLicenseModel().getLicenseInfo();
        if (licenseInfo != null && licenseInfo.getModuleLicenses().containsIndex("moduleId", "asterisk")) {
            ModuleLicenseInfo asteriskModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "asterisk");
            ModuleLicensePropertyInfo pbxLimitProperty = asteriskModuleLicense.getProperties().get("key", "pbx_connections");
            // A missing or unparsable pbx_connections value counts as 0, which disables every
            // server and saves that.
            int pbxLimit = 0;
            if (pbxLimitProperty != null) {
                try {
                    pbxLimit = Integer.parseInt(pbxLimitProperty.getValue());
                } catch (Exception e) {
                    logger.error("Failed to parse pbx connections limit: setting value to 0");
                    pbxLimit = 0;
                }
            }

            if (pbxLimit == -1) {
                // limit disabled
                for (AsteriskPbxServerConfiguration asteriskPbxServerConfiguration : configurationModel.getPbxServers().values()) {
                    if (asteriskPbxServerConfiguration.isEnabled()) {
                        try {
                            enablePBX(asteriskPbxServerConfiguration, false);
                        } catch (Exception e) {
                            logger.error("Failed to enable pbx", e);
                        }
                    } else {
                        try {
                            disablePBX(asteriskPbxServerConfiguration, false);
                        } catch (Exception e) {
                            logger.error("Failed to disable pbx", e);
                        }
                    }
                }
            } else {
                // Example: limit 2 and servers A, B and C all enabled leaves A and B enabled and
                // disables C with enabled="false" written, so C stays off in the file even if the
                // limit later grows.
                int enabled = 0;
                for (AsteriskPbxServerConfiguration asteriskPbxServerConfiguration : configurationModel.getPbxServers().values()) {
                    if (asteriskPbxServerConfiguration.isEnabled() && enabled < pbxLimit) {
                        try {
                            enablePBX(asteriskPbxServerConfiguration, true);
                            enabled++;
                        } catch (Exception e) {
                            logger.error("Failed to enable pbx", e);
                        }
                    } else {
                        // disable
                        try {
                            disablePBX(asteriskPbxServerConfiguration, true);
                        } catch (Exception e) {
                            logger.error("Failed to disable pbx", e);
                        }
                    }
                }
            }
        } else {
            // disable all pbx
            for (AsteriskPbxServerConfiguration asteriskPbxServerConfiguration : configurationModel.getPbxServers().values()) {
                try {
                    disablePBX(asteriskPbxServerConfiguration, false);
                } catch (Exception e) {
                    logger.error("Failed to disable pbx", e);
                }
            }
        }

    }

    /**
     * Enables the given pbx
     *
     * @param pbxServerConfiguration
     * @param save
     * @throws Exception
     */
    private synchronized void enablePBX(AsteriskPbxServerConfiguration pbxServerConfiguration, boolean save) throws Exception {
        logger.debug("Enabling pbx {}", pbxServerConfiguration);
        // With save false only the in-memory flags change; updateEnabledPBXs uses this to reflect
        // stored flags without writing.
        if (save) {
            Nodes pbxNode = xmlConfig.query("/Configuration/PBXServers/PBXServer[@id='" + pbxServerConfiguration.getId() + "']");
            if (pbxNode.size() == 0) {
                throw new ConfigurationException("PBX xml element not found");
            }
            Element pbxElement = (Element) pbxNode.get(0);
            pbxElement.getAttribute("enabled").setValue("true");

            saveXmlConfiguration();
        }
        // Sets both enabled and proxyEnabled; the enable handler treats a server as already on
        // only when both are set.
        pbxServerConfiguration.setEnabled(true);
        pbxServerConfiguration.setProxyEnabled(true);
    }

    /**
     * Disables the given pbx
     *
     * @param pbxServerConfiguration
     * @param save
     * @throws Exception
     */
    private synchronized void disablePBX(AsteriskPbxServerConfiguration pbxServerConfiguration, boolean save) throws Exception {
        logger.debug("Disabling pbx {}", pbxServerConfiguration);
        // Same as enablePBX, with both flags cleared instead.
        if (save) {
            Nodes pbxNode = xmlConfig.query("/Configuration/PBXServers/PBXServer[@id='" + pbxServerConfiguration.getId() + "']");
            if (pbxNode.size() == 0) {
                throw new ConfigurationException("PBX xml element not found");
            }
            Element pbxElement = (Element) pbxNode.get(0);
            pbxElement.getAttribute("enabled").setValue("false");

            saveXmlConfiguration();
        }
        pbxServerConfiguration.setEnabled(false);

        pbxServerConfiguration.setProxyEnabled(false);
    }

    /**
     * Updates the enabled queues
     */
    public synchronized void updateEnabledQueues() {
        logger.debug("Updating enabled queues");
        // Handles the same three cases as updateEnabledPBXs with the "queues" property. -1 applies
        // the stored flags without saving. A number keeps enabled queues on up to the limit and
        // disables and saves the rest. No license disables every live queue without saving.
        LicenseInfo licenseInfo = asteriskManager.getCoreServerLicenseModel().getLicenseInfo();
        if (licenseInfo != null && licenseInfo.getModuleLicenses().containsIndex("moduleId", "asterisk")) {
            ModuleLicenseInfo asteriskModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "asterisk");
            ModuleLicensePropertyInfo queueLimitProperty = asteriskModuleLicense.getProperties().get("key", "queues");
            int queueLimit = 0;
            if (queueLimitProperty != null) {
                try {
                    queueLimit = Integer.parseInt(queueLimitProperty.getValue());
                } catch (Exception e) {
                    logger.error("Failed to parse queue limit: setting value to 0");
                    queueLimit = 0;
                }
            }

            if (queueLimit == -1) {
                // limit disabled
                for (AsteriskQueueConfiguration queueConfiguration : configurationModel.getQueues().values()) {
                    if (queueConfiguration.isEnabled()) {
                        try {
                            // The live queue is found by configurationId. When it is missing, the
                            // call fails inside enableQueue and the error is logged here.
                            enableQueue(getPbxModel().getQueues().get("configurationId", queueConfiguration.getId()), false);
                        } catch (Exception e) {
                            logger.error("Failed to enable queue", e);
                        }
                    } else {
                        try {
                            disableQueue(getPbxModel().getQueues().get("configurationId", queueConfiguration.getId()), false);
                        } catch (Exception e) {
                            logger.error("Failed to disable queue", e);
                        }
                    }
                }
            } else {
                // limit enabled
                int enabled = 0;
                for (AsteriskQueueConfiguration queueConfiguration : configurationModel.getQueues().values()) {
                    if (queueConfiguration.isEnabled() && enabled < queueLimit) {
                        try {
                            enableQueue(getPbxModel().getQueues().get("configurationId", queueConfiguration.getId()), true);
                            enabled++;
                        } catch (Exception e) {
                            logger.error("Failed to enable queue", e);
                        }
                    } else {
                        try {
                            disableQueue(getPbxModel().getQueues().get("configurationId", queueConfiguration.getId()), true);
                        } catch (Exception e) {
                            logger.error("Failed to disable queue", e);
                        }
                    }
                }
            }
        } else {
            // disable all
            for (Queue queue : getPbxModel().getQueues().values()) {
                // This branch walks the live queues rather than the configurations.
                try {
                    disableQueue(queue, false);
                } catch (Exception e) {
                    logger.error("Failed to disable queue", e);
                }
            }
        }
    }

    /**
     * Enables the given queue
     *
     * @param queue
     * @param save
     * @throws Exception
     */
    private synchronized void enableQueue(Queue queue, boolean save) throws Exception {
        logger.debug("Enabling queue {}", queue);
        // The configuration is found through the live queue's configurationId, and both objects
        // end up with the same flag.
        AsteriskQueueConfiguration queueConfiguration = configurationModel.getQueues().get("id", queue.getConfigurationId());

        if (queueConfiguration == null) {
            throw new ConfigurationException("Failed to locate queue configuration");
        }
        // With save true the Queue element's enabled attribute is written and the document saved
        // before the flags change.
        if (save) {
            Nodes queueNode = xmlConfig.query("/Configuration/Queues/Queue[@id='" + queueConfiguration.getId() + "']");
            if (queueNode.size() == 0) {
                throw new ConfigurationException("User xml element not found");
            }
            Element queueElement = (Element) queueNode.get(0);
            queueElement.getAttribute("enabled").setValue("true");
            saveXmlConfiguration();
        }
        queueConfiguration.setEnabled(true);
        queue.setEnabled(true);
    }

    /**
     * Disables the given queue
     *
     * @param queue
     * @param save
     * @throws Exception
     */
    private synchronized void disableQueue(Queue queue, boolean save) throws Exception {
        logger.debug("Disabling queue {}", queue);
        // Mirrors enableQueue with the flags cleared.
        AsteriskQueueConfiguration queueConfiguration = configurationModel.getQueues().get("id", queue.getConfigurationId());

        if (queueConfiguration == null) {
            throw new ConfigurationException("Failed to locate queue configuration");
        }
        if (save) {
            Nodes queueNode = xmlConfig.query("/Configuration/Queues/Queue[@id='" + queueConfiguration.getId() + "']");
            if (queueNode.size() == 0) {
                throw new ConfigurationException("User xml element not found");
            }
            Element queueElement = (Element) queueNode.get(0);
            queueElement.getAttribute("enabled").setValue("false");
            saveXmlConfiguration();
        }
        queueConfiguration.setEnabled(false);
        queue.setEnabled(false);

    }

    /* ==================================================================================================================== */
    /* == CollectionChangeListener                                                                                         == */

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Only removals are handled; additions and updates to users and groups are ignored. A
        // removed user is scrubbed from the document, extensions, group lists in both models and
        // queue alert sets, and one save then persists it. A save failure is only logged.
        if (event.getCollectionName().equals("user")) {
            if (event.getType().equals(CollectionChangeEvent.Type.REMOVE)) {
                UserConfiguration userConfiguration = (UserConfiguration) event.getValue();
                String userId = userConfiguration.getId();

                // Remove any xml user entries
                Nodes userNodes = this.xmlConfig.query("//User[@id='" + userId + "']");
                for (int i = 0; i < userNodes.size(); i++) {
                    Element userElement = (Element) userNodes.get(i);
                    userElement.detach();
                }

                // Remove any assigned extensions
                UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> extensions = AsteriskAdminUtils.loadUserExtensionCollection(userConfiguration);
                if (extensions != null) {
                    // Extensions assigned to the user lose their user link; the collection itself
                    // belongs to the removed user and is left as is.
                    for (AsteriskExtensionConfiguration extension : extensions.getElements()) {
                        extension.setUser(null);
                    }
                }

                // remove from viewer sets
                Nodes viewerExtensionGroupNodes = this.xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup/Viewers/Viewer[text()='" + userId + "']");
                for (int i = 0; i < viewerExtensionGroupNodes.size(); i++) {
                    Element viewerElement = (Element) viewerExtensionGroupNodes.get(i);
                    viewerElement.detach();
                }

                // remove from editor sets
                Nodes editorExtensionGroupNodes = this.xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup/Editors/Editor[text()='" + userId + "']");
                for (int i = 0; i < editorExtensionGroupNodes.size(); i++) {
                    Element editorElement = (Element) editorExtensionGroupNodes.get(i);
                    editorElement.detach();
                }

                // remove from users sets
                Nodes userExtensionGroupNodes = this.xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup/GroupUsers/GroupUser[text()='" + userId + "']");
                for (int i = 0; i < userExtensionGroupNodes.size(); i++) {
                    Element userExtensionGroupElement = (Element) userExtensionGroupNodes.get(i);
                    userExtensionGroupElement.detach();
                }

                // remove from configuration model
                IndexedCollection<AsteriskExtensionGroupConfiguration> extensionGroupConfigurations = configurationModel.getExtensionGroups();
                for (AsteriskExtensionGroupConfiguration config : extensionGroupConfigurations) {
                    config.removeUser(userConfiguration);
                    config.removeEditor(userConfiguration);
                    config.removeViewer(userConfiguration);
                }

                // remove from pbx model
                User liveUser = asteriskManager.getUserService().getByConfigurationId(userId);
                IndexedCollection<ExtensionGroup> extensionGroups = getPbxModel().getExtensionGroups();
                if (liveUser != null) {
                    for (ExtensionGroup extensionGroup : extensionGroups) {
                        extensionGroup.removeUser(liveUser);
                        extensionGroup.removeViewer(liveUser);
                        extensionGroup.removeEditor(liveUser);
                    }
                }

                // Remove From Queue Alert Set Included Users
                Nodes includeUserNodes = this.xmlConfig.query("/Configuration/QueueAlerts/QueueAlertSet/IncludedUser[@id='" + userId + "']");
                for (int i = 0; i < includeUserNodes.size(); i++) {
                    Element includeUserElement = (Element) includeUserNodes.get(i);
                    includeUserElement.detach();
                }
                // Remove From Queue Alert Set Excluded Users
                Nodes excludeUserNodes = this.xmlConfig.query("/Configuration/QueueAlerts/QueueAlertSet/ExcludedUser[@id='" + userId + "']");
                for (int i = 0; i < excludeUserNodes.size(); i++) {
                    Element excludeUserElement = (Element) excludeUserNodes.get(i);
                    excludeUserElement.detach();
                }
                // Queue alert sets in the model drop the user id from both lists, matching the
                // elements detached above.
                configurationModel.getQueueAlerts().values().forEach(alert -> {
                    alert.removeIncludedUser(userConfiguration.getId());
                    alert.removeExcludedUser(userConfiguration.getId());
                });

                // attempt to save the changes
                try {
                    saveXmlConfiguration();
                } catch (Exception e) {
                    logger.error("Failed to save xml configuration", e);
                }
            }
        } else if (event.getCollectionName().equals("userGroup")) {
            // For a removed user group, only the IncludedUserGroup references in queue alert sets
            // are affected.
            if (event.getType().equals(CollectionChangeEvent.Type.REMOVE)) {
                UserGroupConfiguration userGroup = (UserGroupConfiguration) event.getValue();
                // Remove From Queue Alert Set Included User Groups
                Nodes includeUserGroupNodes = this.xmlConfig.query("/Configuration/QueueAlerts/QueueAlertSet/IncludedUserGroup[@id='" + userGroup.getId() + "']");
                for (int i = 0; i < includeUserGroupNodes.size(); i++) {
                    Element includeUserGroupsElement = (Element) includeUserGroupNodes.get(i);
                    includeUserGroupsElement.detach();
                }
                configurationModel.getQueueAlerts().values().forEach((alert) -> alert.removeIncludedUserGroup(userGroup.getId()));

                try {
                    saveXmlConfiguration();
                } catch (Exception e) {
                    logger.error("Failed to save xml configuration", e);
                }

            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Registered only for the licenseInfo property, so each license change reapplies the PBX
        // limit and then the queue limit.
        updateEnabledPBXs();
        updateEnabledQueues();
    }
}
