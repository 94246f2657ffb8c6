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
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.model.UserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.enums.AlertType;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the Asterisk XML configuration into the configuration model used for administration and
 * the PBX model used at runtime. Several entities are built as a configuration object and a live
 * object that share one id.
 */
public class AsteriskConfigurationManager implements RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener {
    /** class logger */
    private static Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);
    /** The panel asterisk server */
    private final AsteriskManager asteriskManager;
    /** Model for PBX administration */
    private final AsteriskConfigurationModel configurationModel;
    /** Model for core server administration */
    private final CoreServerConfigurationModel coreServerConfigurationModel;
    /** Configuration XML */
    private Document xmlConfig;

    /**
     * Fills configurationModel and the live PBX model from xmlConfig. The order of the sections
     * matters. The all extensions group exists before any extension is read, so each extension can
     * join it. Extensions are read before extension groups and user defaults, because those
     * resolve extensions by id. Queue alert sets are read before queues, because queues resolve
     * them by id. Users and status type descriptors are only looked up, never created here, so
     * they must already be present in coreServerConfigurationModel and configurationModel.
     */
    private void parseConfig() throws XMLException {
        logger.debug("Parsing configuration.");
        // setup and register the all extensions group
        AsteriskExtensionGroupConfiguration allExtensonGroupConfig;
        // The all extensions group gets a configuration object and a live group with the same
        // reserved id, each registered in its own model. An ExtensionGroup element in the XML with
        // this id reuses both objects instead of creating a second group.
        allExtensonGroupConfig = new AsteriskExtensionGroupConfiguration(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId, ExtensionGroup.allExtensionGroupName);
        allExtensonGroupConfig.setPublicGroup(true);
        ExtensionGroup allExtensionsGroup = new ExtensionGroup(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId, ExtensionGroup.allExtensionGroupName);
        allExtensionsGroup.setPublicGroup(true);
        configurationModel.addExtensionGroup(allExtensonGroupConfig);
        getPbxModel().addExtensionGroup(allExtensionsGroup);
        // parse configuration
        Element configurationElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Configuration");
        // tenantId defaults to an empty string, and both status flags default to "true".
        Attribute tenantIdAttribute = XMLUtilities.loadXMLAttribute(configurationElement, "tenantId", "", true, String.class);
        Attribute ringStatusAttribute = XMLUtilities.loadXMLAttribute(configurationElement, "ringStatusEnabled", "true", true, Boolean.class);
        Attribute pageStatusAttribute = XMLUtilities.loadXMLAttribute(configurationElement, "pageStatusEnabled", "true", true, Boolean.class);
        Attribute originateTimeouttAttribute = XMLUtilities.loadXMLAttribute(configurationElement, "originateTimeout", "30000", true, Long.class);
        Element mainDestinationElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Destination");
        Attribute originatingContextAttribute = XMLUtilities.loadXMLAttribute(mainDestinationElement, "originatingContext", "", true, String.class);
        Attribute redirectingContextAttribute = XMLUtilities.loadXMLAttribute(mainDestinationElement, "redirectingContext", "", true, String.class);
        Element musicOnHoldElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "MusicOnHold");
        Attribute musicOnHoldClassAttribute = XMLUtilities.loadXMLAttribute(musicOnHoldElement, "class", "default", true, String.class);
        Element confBridgeElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "ConfBridge", "true");
        configurationModel.setTenantId(tenantIdAttribute.getValue());
        configurationModel.setRingStatusEnabled(Boolean.parseBoolean(ringStatusAttribute.getValue()));
        configurationModel.setPageStatusEnabled(Boolean.parseBoolean(pageStatusAttribute.getValue()));
        configurationModel.setOriginateTimeout(Integer.parseInt(originateTimeouttAttribute.getValue()));
        configurationModel.setOriginatingContext(originatingContextAttribute.getValue());
        configurationModel.setRedirectingContext(redirectingContextAttribute.getValue());
        configurationModel.setMusicOnHoldClass(musicOnHoldClassAttribute.getValue());
        configurationModel.setConfBridge(Boolean.parseBoolean(confBridgeElement.getValue()));
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Extensions");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "Queues");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "QueueAlerts");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "ConfRooms");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "ParkingLots");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "PBXServers");
        XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "VoicemailAgents");
        Element statusSyncElem = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "StatusSync");
        Attribute statusSyncEnabledAttr = XMLUtilities.loadXMLAttribute(statusSyncElem, "enabled", "false", true, Boolean.class);
        configurationModel.getAsteriskStatusSyncConfig().setStatusSyncEnabled(Boolean.parseBoolean(statusSyncEnabledAttr.getValue()));
        Attribute outgoingSyncMethodAttr = XMLUtilities.loadXMLAttribute(statusSyncElem, "outgoingSyncMethod", "ALL", true, String.class);
        // valueOf is case-sensitive and throws IllegalArgumentException for a name outside the
        // enum. Nothing here catches it, so one bad value ends the whole parse. The same applies
        // to the queue alert type and the TransferType below.
        configurationModel.getAsteriskStatusSyncConfig().setOutgoingSyncMethod(AsteriskStatusSyncConfig.OutgoingSyncMethodType.valueOf(outgoingSyncMethodAttr.getValue()));
        Attribute incomingSyncMethodAttr = XMLUtilities.loadXMLAttribute(statusSyncElem, "incomingSyncMethod", "DEFAULT", true, String.class);
        configurationModel.getAsteriskStatusSyncConfig().setIncomingSyncMethod(AsteriskStatusSyncConfig.IncomingSyncMethodType.valueOf(incomingSyncMethodAttr.getValue()));
        // process status priority remappings
        Nodes statusPriorityNodes = xmlConfig.query("/Configuration/StatusSync/StatusPriorities/StatusPriority");
        // Each malformed StatusPriority is logged and skipped rather than failing the parse.
        // Entries are skipped for a missing identifier, an identifier that names no descriptor, or
        // a missing or non-numeric priority. When the same identifier appears twice, the later
        // priority overwrites the earlier one.
        for(int i=0; i<statusPriorityNodes.size(); i++){
            Element statusPriorityElement = (Element) statusPriorityNodes.get(i);
            Attribute identifierAttr = statusPriorityElement.getAttribute("identifier");
            if(identifierAttr == null || identifierAttr.getValue().equals("")){
                logger.error("Failed to load StatusPriority: identifier not found");
                continue;
            }
            String identifier = identifierAttr.getValue();
            // Only descriptors already in configurationModel can be reprioritised. This loop
            // changes the existing descriptor in place and never adds one.
            AsteriskUserStatusTypeConfigDescriptor statusType = (AsteriskUserStatusTypeConfigDescriptor)configurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier", identifier);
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
        // Only the first ServerStatusType and the first AsteriskStatusType child are read; any
        // further children are ignored. The server type resolves against
        // coreServerConfigurationModel and the Asterisk type against configurationModel. A mapping
        // is added only when both resolve.
        for(int i=0; i<statusMappingNodes.size(); i++){
            Element statusMappingElement = (Element) statusMappingNodes.get(i);
            Elements serverStatusTypeElements = statusMappingElement.getChildElements("ServerStatusType");
            if(serverStatusTypeElements.size() == 0 || serverStatusTypeElements.get(0).getValue().isEmpty()){
                logger.error("Failed to load StatusTypeMapping: No ServerStatusType found");
                continue;
            }
            UserStatusTypeConfigDescriptor serverType = (UserStatusTypeConfigDescriptor)coreServerConfigurationModel.getUserStatusTypeConfigDescriptors().get("identifier", serverStatusTypeElements.get(0).getValue());
            if(serverType == null){
                logger.error("Failed to load StatusTypeMapping: {} is not a valid server status type", serverStatusTypeElements.get(0).getValue());
                continue;
            }
            Elements asteriskStatusTypeElements = statusMappingElement.getChildElements("AsteriskStatusType");
            if(asteriskStatusTypeElements.size() == 0 || asteriskStatusTypeElements.get(0).getValue().isEmpty()){
                logger.error("Failed to load StatusTypeMapping: No AsteriskStatusType found");
                continue;
            }
            AsteriskUserStatusTypeConfigDescriptor asteriskType = (AsteriskUserStatusTypeConfigDescriptor)configurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier", asteriskStatusTypeElements.get(0).getValue());
            if(asteriskType == null){
                logger.error("Failed to load StatusTypeMapping: {} is not a valid asterisk status type", asteriskStatusTypeElements.get(0).getValue());
                continue;
            }
            configurationModel.getAsteriskStatusSyncConfig().addAsteriskUserStatusTypeMapping(new AsteriskUserStatusTypeMapping(asteriskType, serverType));
        }
        // process extensions nodes
        Nodes extensionNodes = xmlConfig.query("/Configuration/Extensions/Extension");
        for (int i = 0; i < extensionNodes.size(); i++) {
            Element extensionElement = (Element) extensionNodes.get(i);
            Attribute idAttribute = XMLUtilities.loadXMLAttribute(extensionElement, "id", null, false, UUID.class);
            Attribute numberAttribute = XMLUtilities.loadXMLAttribute(extensionElement, "number", null, false, String.class);
            Attribute displayNameAttribute = XMLUtilities.loadXMLAttribute(extensionElement, "displayName", null, false, String.class);
            Attribute autoAnswerAttribute = XMLUtilities.loadXMLAttribute(extensionElement, "autoAnswer", "true", true, Boolean.class);
            Element voiceMailElement = XMLUtilities.loadXMLElement(extensionElement, "VoiceMail");
            Attribute voiceMailContextAttribute = XMLUtilities.loadXMLAttribute(voiceMailElement, "context", "", true, String.class);
            Attribute voiceMailBoxAttribute = XMLUtilities.loadXMLAttribute(voiceMailElement, "mailBox", "", true, String.class);
            AsteriskExtensionConfiguration extension = new AsteriskExtensionConfiguration(idAttribute.getValue(), numberAttribute.getValue(), displayNameAttribute.getValue());
            extension.setAutoAnswer(Boolean.parseBoolean(autoAnswerAttribute.getValue()));
            extension.setVoiceMailContext(voiceMailContextAttribute.getValue());
            extension.setVoiceMailBox(voiceMailBoxAttribute.getValue());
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
            // A missing OriginateTimeout override reads as 0.
            Element originateTimeoutOverrideElement = XMLUtilities.loadXMLElement(overridesElement, "OriginateTimeout", "0");
            extension.setOriginatingContextOverride(originatingContextOverrideElement.getValue());
            extension.setRedirectingContextOverride(redirectingContextOverrideElement.getValue());
            extension.setOriginateTimeoutOverride(Integer.parseInt(originateTimeoutOverrideElement.getValue()));
            configurationModel.addExtension(extension);
            // Every extension joins the all extensions group configuration, whatever its
            // ExtensionGroup membership.
            allExtensonGroupConfig.addExtension(extension);
            Nodes userNodes = extensionElement.query("./User");
            for (int j = 0; j < userNodes.size(); j++) {
                Element userElement = (Element) userNodes.get(j);
                UserConfiguration user = (UserConfiguration) coreServerConfigurationModel.getUsers().get("id", userElement.getAttributeValue("id"));
                if (user == null) {
                    // user definition found, but user does not exist
                    logger.warn("Found user definition in extension, but user does not exist: [ext={},user={}]", extension, user);
                    // Nodes.remove only drops the node from this query result; the User element
                    // stays in xmlConfig. This differs from the detach() calls in the queue alert
                    // section, which take the element out of the document.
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
        // Extension groups are read after all extensions, so GroupExtension ids can resolve
        // against the complete extension set.
        for (int i = 0; i < extensionGroupNodes.size(); i++) {
            Element extensionGroupElement = (Element) extensionGroupNodes.get(i);
            Attribute idAttribute = XMLUtilities.loadXMLAttribute(extensionGroupElement, "id", null, false, UUID.class);
            // When this is true, the displayName is read but not used, because the existing
            // objects are reused. Only the public flag, Viewers and Editors from the XML apply to
            // the all group. Its GroupExtensions and GroupUsers are never read.
            boolean isAllGroup = AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId.equals(idAttribute.getValue());
            Attribute displayNameAttribute = XMLUtilities.loadXMLAttribute(extensionGroupElement, "displayName", null, isAllGroup, String.class);
            Attribute publicAttribute = XMLUtilities.loadXMLAttribute(extensionGroupElement, "public", "true", true, Boolean.class);
            AsteriskExtensionGroupConfiguration asteriskExtensionGroupConfiguration = isAllGroup ? allExtensonGroupConfig : new AsteriskExtensionGroupConfiguration(idAttribute.getValue(), displayNameAttribute.getValue());
            ExtensionGroup extensionGroup = isAllGroup ? allExtensionsGroup : new ExtensionGroup(idAttribute.getValue(), displayNameAttribute.getValue());
            // The public attribute defaults to "true". For the all group, this overwrites the
            // setPublicGroup(true) made at the start of the method, so public="false" in the XML
            // hides it.
            asteriskExtensionGroupConfiguration.setPublicGroup(Boolean.parseBoolean(publicAttribute.getValue()));
            extensionGroup.setPublicGroup(Boolean.parseBoolean(publicAttribute.getValue()));
            if (!isAllGroup) {
                // the all extensions group is already registered and holds every extension
                configurationModel.addExtensionGroup(asteriskExtensionGroupConfiguration);
                getPbxModel().addExtensionGroup(extensionGroup);
                Nodes groupExtensionNodes = extensionGroupElement.query("./GroupExtensions/GroupExtension");
                // An extension is added only when both its configuration and the live Extension
                // with that configuration id are found. This keeps the configuration group and the
                // live group holding the same members.
                for (int j = 0; j < groupExtensionNodes.size(); j++) {
                    Element extensionElement = (Element) groupExtensionNodes.get(j);
                    AsteriskExtensionConfiguration config = (AsteriskExtensionConfiguration) configurationModel.getExtensions().get("id", extensionElement.getValue());
                    if (config == null) {
                        logger.warn("Failed to locate extension configuration with id:{}", extensionElement.getValue());
                        continue;
                    }
                    Extension exten = (Extension) getPbxModel().getExtensions().get("configurationId", extensionElement.getValue());
                    if (exten == null) {
                        logger.warn("Failed to locate extension with configuration id:{}", extensionElement.getValue());
                        continue;
                    }
                    asteriskExtensionGroupConfiguration.addExtension(config);
                    extensionGroup.addExtension(exten);
                }

                Nodes groupUserNodes = extensionGroupElement.query("./GroupUsers/GroupUser");
                // Same pairing rule as for extensions: the user is added only when both the user
                // configuration and the live User are found. Unknown ids are logged and skipped,
                // not fatal.
                for (int j = 0; j < groupUserNodes.size(); j++) {
                    Element userElement = (Element) groupUserNodes.get(j);
                    UserConfiguration config = (UserConfiguration) coreServerConfigurationModel.getUsers().get("id", userElement.getValue());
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
            // Viewers and Editors are applied to every group, including the all extensions group.
            // Each needs both the user configuration and the live User, or the entry is skipped.
            Nodes viewerNodes = extensionGroupElement.query("./Viewers/Viewer");
            for (int j = 0; j < viewerNodes.size(); j++) {
                Element userElement = (Element) viewerNodes.get(j);
                UserConfiguration config = (UserConfiguration) coreServerConfigurationModel.getUsers().get("id", userElement.getValue());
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
            Nodes editorNodes = extensionGroupElement.query("./Editors/Editor");
            for (int j = 0; j < editorNodes.size(); j++) {
                Element userElement = (Element) editorNodes.get(j);
                UserConfiguration config = (UserConfiguration) coreServerConfigurationModel.getUsers().get("id", userElement.getValue());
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
        Nodes queueAlertNodes = xmlConfig.query("/Configuration/QueueAlerts/QueueAlertSet");
        for (int i = 0; i < queueAlertNodes.size(); i++) {
            Element queueAlertElement = (Element) queueAlertNodes.get(i);
            Attribute idAttribute = XMLUtilities.loadXMLAttribute(queueAlertElement, "id", null, false, UUID.class);
            Attribute displayNameAttribute = XMLUtilities.loadXMLAttribute(queueAlertElement, "displayName", null, false, String.class);
            AsteriskQueueAlertConfiguration queueAlert = new AsteriskQueueAlertConfiguration(idAttribute.getValue(), displayNameAttribute.getValue());
            // The query paths here are relative to the QueueAlertSet element, so only its direct
            // children are matched.
            Nodes includedUserNodes = queueAlertElement.query("IncludedUser");
            for (int j = 0; j < includedUserNodes.size(); j++) {
                Element includedUserElement = (Element) includedUserNodes.get(j);
                Attribute userId = XMLUtilities.loadXMLAttribute(includedUserElement, "id", null, false, String.class);
                UserConfiguration user = (UserConfiguration) coreServerConfigurationModel.getUsers().get("id", userId.getValue());
                if (user == null) {
                    // detach removes the element from xmlConfig itself. The Nodes list returned by
                    // query is a snapshot, not a live view, so j needs no adjustment here, unlike
                    // the extension user loop.
                    includedUserElement.detach();
                } else {
                    queueAlert.addIncludedUser(user.getId());
                }
            }
            Nodes excludedUserNodes = queueAlertElement.query("ExcludedUser");
            for (int j = 0; j < excludedUserNodes.size(); j++) {
                Element excludedUserElement = (Element) excludedUserNodes.get(j);
                Attribute userId = XMLUtilities.loadXMLAttribute(excludedUserElement, "id", null, false, String.class);
                UserConfiguration user = (UserConfiguration) coreServerConfigurationModel.getUsers().get("id", userId.getValue());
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
                UserGroupConfiguration userGroup = (UserGroupConfiguration) coreServerConfigurationModel.getUserGroups().get("id", userGroupId.getValue());
                if (userGroup == null) {
                    includedUserGroupElement.detach();
                } else {
                    queueAlert.addIncludedUserGroup(userGroup.getId());
                }
            }
            Nodes alertNodes = queueAlertElement.query("QueueAlert");
            for (int j = 0; j < alertNodes.size(); j++) {
                Element alertElement = (Element) alertNodes.get(j);
                Attribute id = XMLUtilities.loadXMLAttribute(alertElement, "id", null, false, String.class);
                Attribute notification = XMLUtilities.loadXMLAttribute(alertElement, "notification", null, false, Boolean.class);
                Attribute type = XMLUtilities.loadXMLAttribute(alertElement, "type", null, false, String.class);
                Attribute min = XMLUtilities.loadXMLAttribute(alertElement, "min", null, false, Integer.class);
                Attribute max = XMLUtilities.loadXMLAttribute(alertElement, "max", null, false, Integer.class);
                Attribute color = XMLUtilities.loadXMLAttribute(alertElement, "color", null, false, Integer.class);
                // All six attributes are required. type must match an AlertType name exactly, and
                // min, max and color must parse as int.
                AlertConfiguration alert = new AlertConfiguration(id.getValue(), Boolean.parseBoolean(notification.getValue()), Enum.valueOf(AlertType.class, type.getValue()), Integer.parseInt(min.getValue()), Integer.parseInt(max.getValue()), Integer.parseInt(color.getValue()));
                queueAlert.addAlert(alert);
            }
            // This runs once per QueueAlertSet, whether or not anything was detached, so the
            // pruned references reach storage. A failed save is only logged: parsing goes on and
            // the alert set is still registered below.
            try {
                saveXmlConfiguration();
            } catch (IOException e) {
                logger.error("Exception saving the xml: " + e);
            }
            configurationModel.addQueueAlert(queueAlert);
        }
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
            Nodes alertNodes = queueElement.query("QueueAlert");
            for (int j = 0; j < alertNodes.size(); j++) {
                Element alertElement = (Element) alertNodes.get(j);
                // Only alert sets registered in the QueueAlerts section above can be linked. An
                // unknown id is logged and the queue keeps loading without it.
                AsteriskQueueAlertConfiguration alert = (AsteriskQueueAlertConfiguration) configurationModel.getQueueAlerts().get(alertElement.getAttribute("id").getValue());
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
            // The parking lot constructor takes only the id; the name and identifier are set
            // afterwards.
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
            // 5038 is the default Asterisk Manager Interface port.
            Attribute pbxServerConnectionPortAttribute = XMLUtilities.loadXMLAttribute(pbxServerConnectionElement, "port", "5038", true, Integer.class);
            Attribute pbxServerConnectionUserNameAttribute = XMLUtilities.loadXMLAttribute(pbxServerConnectionElement, "username", "manager", true, String.class);
            Attribute pbxServerConnectionPasswordAttribute = XMLUtilities.loadXMLAttribute(pbxServerConnectionElement, "password", "password", true, String.class);
            Element pbxCDRServerConnectionElement = XMLUtilities.loadXMLElement(pbxServerElement, "CDRConnection");
            Attribute pbxCDRServerConnectionNameAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "name", "asteriskcdrdb", true, String.class);
            Attribute pbxCDRServerConnectionHostAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "host", "", true, String.class);
            // The CDR connection defaults to database name "asteriskcdrdb" on port 3306, with
            // empty host and credentials.
            Attribute pbxCDRServerConnectionPortAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "port", "3306", true, Integer.class);
            Attribute pbxCDRServerConnectionUserNameAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "username", "", true, String.class);
            Attribute pbxCDRServerConnectionPasswordAttribute = XMLUtilities.loadXMLAttribute(pbxCDRServerConnectionElement, "password", "", true, String.class);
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
            // When two PBXServer elements yield the same hash id, the first is kept and later ones
            // are only logged.
            if(!configurationModel.getPbxServers().getAll("hashId", pbxServer.getHashId()).isEmpty()) {
                logger.warn("PBX server with the same hash id already added to core server instance.");
            } else {
                configurationModel.addPbxServer(pbxServer);
            }
        }
        // process voicemail agents
        Nodes voicemailAgentNodes = xmlConfig.query("/Configuration/VoicemailAgents/VoicemailAgent");
        // The element's text is taken as the identifier as it stands. No duplicate or empty check
        // is made here.
        for (int i = 0; i < voicemailAgentNodes.size(); i++) {
            Element voicemailAgentElement = (Element) voicemailAgentNodes.get(i);
            configurationModel.addVoiceMailAgentIdentifier(voicemailAgentElement.getValue());
        }
        // process user default extension configuration for user objects
        Element userElement = XMLUtilities.getOrCreateFirstChild(xmlConfig.getRootElement(), "Users");
        // This walks the users of the core server model, not the XML. A User element whose id
        // matches no known user is never read. Every user gets all three parameters, even with no
        // User element. In that case, callSettings is added without a value.
        for(UserConfiguration user : coreServerConfigurationModel.getUsers()) {
            logger.debug("Loading PBX parameters for user: [user={}]", user);
            // set default extension
            boolean defaultExtSet = false;
            boolean setDefaultExtSet = false;
            UserConfigurationParameter defaultExtParam = new UserConfigurationParameter(user);
            defaultExtParam.setKey("com.evleren.panel.pbx.user.param.default_ext");
            UserConfigurationParameter setDefaultExtParam = new UserConfigurationParameter(user);
            setDefaultExtParam.setKey("com.evleren.panel.pbx.user.param.set_default_ext");
            UserConfigurationParameter callSettings = new UserConfigurationParameter(user);
            callSettings.setKey("com.evleren.panel.pbx.user.param.call_settings");
            // get the user element in xml, if existing
            logger.debug("Checking for user configuration object with id: {}", user.getId());
            // Only the first User element with this id is used.
            Nodes userNodes = userElement.query("./User[@id='"+user.getId()+"']");
            if(userNodes.size() > 0) {
                logger.debug("Found user node for user: [user={}]", user);
                Element userElem = (Element) userNodes.get(0);
                // extract default extension from xml
                Element defaultExtElem = userElem.getFirstChildElement("DefaultExtension");
                // A DefaultExtension counts only if its id resolves to a loaded extension.
                // Otherwise the fallback below picks one.
                if(defaultExtElem != null) {
                    Attribute defaultExtIdAttr = XMLUtilities.loadXMLAttribute(defaultExtElem, "id", null, false, String.class);
                    AsteriskExtensionConfiguration ext = (AsteriskExtensionConfiguration) configurationModel.getExtensions().get("id", defaultExtIdAttr.getValue());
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
                // When no TransferType is given, BLIND is used.
                Element transferTypeElem = XMLUtilities.loadXMLElement(callSettingsElem, "TransferType", AsteriskUserCallSettingsConfig.TransferType.BLIND.toString());
                AsteriskUserCallSettingsConfig userCallSettings = new AsteriskUserCallSettingsConfig(AsteriskUserCallSettingsConfig.TransferType.valueOf(transferTypeElem.getValue()));
                callSettings.setValue(userCallSettings);
                // extract shared recording extension ids
                Element sharedRecordingExtsElem = XMLUtilities.loadXMLElement(userElem, "SharedRecordingExtensions");
                Nodes sharedRecordingExtNodes = sharedRecordingExtsElem.query("./SharedRecordingExtension");
                // The shared recording collection is loaded or created only when at least one
                // SharedRecordingExtension is listed. Ids that match no extension are logged and
                // skipped.
                if(sharedRecordingExtNodes.size() > 0) {
                    // user has a shared recording extension list
                    UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> asteriskExtensionConfigurationCollection = AsteriskAdminUtils.loadOrCreateUserSharedRecordingExtensionCollection(user);
                    for (int i = 0; i < sharedRecordingExtNodes.size(); i++) {
                        Attribute sharedRecordingExtIdAttr = XMLUtilities.loadXMLAttribute((Element) sharedRecordingExtNodes.get(i), "id", null, false, UUID.class);
                        AsteriskExtensionConfiguration asteriskExtensionConfiguration = (AsteriskExtensionConfiguration) configurationModel.getExtensions().get("id", sharedRecordingExtIdAttr.getValue());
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
                // loadOrCreateUserExtensionCollection is used rather than a plain lookup, so this
                // works for users who appeared in no Extension element.
                Iterator<AsteriskExtensionConfiguration> iterator = AsteriskAdminUtils.loadOrCreateUserExtensionCollection(user).getElements().iterator();
                if(iterator.hasNext()) {
                    // configure the first extension of the user as the default automatically, if existing
                    AsteriskExtensionConfiguration ext = iterator.next();
                    defaultExtParam.setValue(ext);
                    defaultExtSet = true;
                }
            }
            // Without the CanSetDefaultExtension element, a user may not set their own default
            // extension.
            if(!setDefaultExtSet) {
                logger.debug("No flag to allow setting of default ext found for user, defaulting to false: [user={}]", user);
                setDefaultExtParam.setValue(new ModelObjectWrapper(Boolean.FALSE));
            }
            // The three parameters are attached only after all checks above, so each holds its
            // final value or fallback when added.
            user.addParameter(defaultExtParam);
            user.addParameter(setDefaultExtParam);
            user.addParameter(callSettings);
        }
    }
}
