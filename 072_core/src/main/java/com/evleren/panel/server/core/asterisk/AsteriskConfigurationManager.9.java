package com.evleren.panel.server.core.asterisk;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserStatusTypeMapping;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserStatusSyncEditRequest;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.Text;

/**
 * Applies Asterisk configuration edits from requests to three places that are kept in step: the
 * AsteriskConfigurationModel, the pbx model objects, and the xmlConfig document. Users and server
 * status descriptors are only read from the core server model.
 */
public class AsteriskConfigurationManager implements RequestServer.RequestListener,CollectionChangeListener,PropertyChangeListener {

    private final AsteriskManager asteriskManager;

    //configuration instance data
    private final AsteriskConfigurationModel configurationModel;
    private final CoreServerConfigurationModel coreServerConfigurationModel;
    /**
     * Every handler edits this document in place and then calls saveXmlConfiguration at the end.
     */
    private Document xmlConfig;


    /**
     * Applies an edited extension group. Configuration entries are found by "id" and pbx objects
     * by "configurationId", both using the group's configuration id. An error reply returns before
     * saveXmlConfiguration, so the file is not rewritten, but changes already made to xmlConfig
     * and the models before the failure remain.
     */
    public Reply handle(AsteriskExtensionGroupEditRequest request) {
        AsteriskExtensionGroupConfiguration requestConfig = request.getGroup();

        // Find local configuration for the extension group
        AsteriskExtensionGroupConfiguration localConfig = (AsteriskExtensionGroupConfiguration) configurationModel.getExtensionGroups().get("id", requestConfig.getId());
        if(localConfig == null) {
            return new AsteriskExtensionGroupEditReply(new ConfigurationException("Failed to locate extension group configuration with id:"+requestConfig.getId()));
        }

        // Find the pbx extension group
        ExtensionGroup extensionGroup = (ExtensionGroup) getPbxModel().getExtensionGroups().get("configurationId", requestConfig.getId());
        if(extensionGroup == null) {
            return new AsteriskExtensionGroupEditReply(new ConfigurationException("Failed to locate extension group with configuration id:"+requestConfig.getId()));
        }

        // Load search for the xml configuration
        boolean isAllGroup = AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId.equals(localConfig.getId());
        Element extensionGroupElement = findMatchingElement(xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup"), "id", requestConfig.getId());
        if(extensionGroupElement == null) {
            //The all ExtensionGroup must exist but may not be present in the file
            if(!isAllGroup) {
                return new AsteriskExtensionGroupEditReply(new ConfigurationException("Extension group configuration xml not found"));
            }
            // Only the all group is created here, with just its id; the ExtensionGroups container
            // is created too if absent.
            extensionGroupElement = new Element("ExtensionGroup");
            extensionGroupElement.addAttribute(new Attribute("id",requestConfig.getId()));
            XMLUtilities.getOrCreateFirstChild(xmlConfig.getRootElement(),"ExtensionGroups").appendChild(extensionGroupElement);
        }

        //save group config
        extensionGroupElement.addAttribute(new Attribute("public", Boolean.toString(requestConfig.isPublicGroup())));
        // The public attribute added above replaces any existing one of the same name, so it works
        // whether or not the element already had it.
        localConfig.setPublicGroup(requestConfig.isPublicGroup());
        extensionGroup.setPublicGroup(requestConfig.isPublicGroup());

        // The all group only has its public flag, viewers and editors edited; its display name,
        // extensions and users are left as they are.
        if(!isAllGroup) {
            // Requires the element to already carry a displayName attribute, since it is updated
            // through getAttribute rather than added.
            extensionGroupElement.getAttribute("displayName").setValue(requestConfig.getDisplayName());
            localConfig.setDisplayName(requestConfig.getDisplayName());
            extensionGroup.setDisplayName(requestConfig.getDisplayName());

            //Add/Remove Extension items
            Set<AsteriskExtensionConfiguration> addedExtensions = new HashSet<AsteriskExtensionConfiguration>(requestConfig.getExtensions().values());
            // Membership is compared with the equals and hashCode of the configuration objects.
            // For local {A,B} and request {B,C}, added is {C} and removed is {A}; entries in both
            // are left alone.
            addedExtensions.removeAll(localConfig.getExtensions().values());

            Set<AsteriskExtensionConfiguration> removedExtensions = new HashSet<AsteriskExtensionConfiguration>(localConfig.getExtensions().values());
            removedExtensions.removeAll(requestConfig.getExtensions().values());

            //Delete removed Extensions
            for(AsteriskExtensionConfiguration extension : removedExtensions) {
                // GroupExtension elements hold the id as text, so the match is on element content
                // rather than an attribute.
                Element extensionNode = findMatchingElement(extensionGroupElement.query("./GroupExtensions/GroupExtension"), null, extension.getId());
                if(extensionNode == null) {
                    //Extension not found in xml : failure deleting
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("Extension group extension configuration xml element not found"));
                }

                //Remove the xml element
                extensionNode.detach();

                //Remove the extension group extension link
                Extension extensionObj = (Extension) getPbxModel().getExtensions().get("configurationId", extension.getId());
                // When this fails the xml element has already been detached.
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
                // Unlike GroupUsers, GroupExtensions is not created on demand; the group element
                // must already contain it.
                extensionGroupElement.getFirstChildElement("GroupExtensions").appendChild(extensionElement);

                //Save the relationship to the pbx object
                AsteriskExtensionConfiguration localExtenConfig = (AsteriskExtensionConfiguration) configurationModel.getExtensions().get("id", extension.getId());
                // Only the model's own configuration instance is linked; the request's object is
                // used just for its id.
                if(localExtenConfig == null) {
                    //Failed to find an extension for the extension configuration item
                    return new AsteriskExtensionGroupEditReply(new ConfigurationException("Failed to locate the extension configuration object for extension configuration id:"+extension.getId()));
                }

                Extension extensionObj = (Extension) getPbxModel().getExtensions().get("configurationId", extension.getId());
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
                // GroupUsers, Viewers and Editors containers are created on first use.
                XMLUtilities.getOrCreateFirstChild(extensionGroupElement,"GroupUsers").appendChild(userElement);

                //Save the relationship to the pbx object
                UserConfiguration localUser = (UserConfiguration) coreServerConfigurationModel.getUsers().get("id", user.getId());
                // Users are taken from the core server model, not the Asterisk model, and the same
                // id must also resolve to a live user.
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
        // Viewers and editors are synced for every group, including the all group.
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
            UserConfiguration localUser = (UserConfiguration) coreServerConfigurationModel.getUsers().get("id", user.getId());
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
            UserConfiguration localUser = (UserConfiguration) coreServerConfigurationModel.getUsers().get("id", user.getId());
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
            saveXmlConfiguration();
        } catch(Exception e) {
            return new AsteriskExtensionGroupEditReply(e);
        }

        return new AsteriskExtensionGroupEditReply();
    }

    /**
     * Deletes a group from the xml, the config model and the pbx model. The all group is refused
     * before any lookup.
     */
    public Reply handle(AsteriskExtensionGroupDeleteRequest request) {
        AsteriskExtensionGroupConfiguration requestConfig = request.getGroup();

        // Same object as requestConfig; checked first so the all group is never detached.
        if(request.getGroup().getId().equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId)) {
            return new AsteriskExtensionGroupDeleteReply(new IllegalAccessException("Cannot delete the all extension group"));
        }

        // Find local configuration for the extension group
        AsteriskExtensionGroupConfiguration localConfig = (AsteriskExtensionGroupConfiguration) configurationModel.getExtensionGroups().get("id", requestConfig.getId());
        if(localConfig == null) {
            return new AsteriskExtensionGroupDeleteReply(new ConfigurationException("Failed to locate extension group configuration with id:"+requestConfig.getId()));
        }

        // Find the pbx extension group
        ExtensionGroup extensionGroup = (ExtensionGroup) getPbxModel().getExtensionGroups().get("configurationId", requestConfig.getId());
        if(extensionGroup == null) {
            return new AsteriskExtensionGroupDeleteReply(new ConfigurationException("Failed to locate extension group with configuration id:"+requestConfig.getId()));
        }

        // Load search for the xml configuration
        Element extensionGroupElement = findMatchingElement(xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup"), "id", requestConfig.getId());
        if(extensionGroupElement == null) {
            return new AsteriskExtensionGroupDeleteReply(new ConfigurationException("Extension group configuration xml not found"));
        }
        // All lookups have succeeded by this point, so after the detach only a save failure
        // returns an error.
        extensionGroupElement.detach();

        //Remove from the model
        configurationModel.removeExtensionGroup(localConfig);
        // The pbx removal runs on the task executor, so it may still be pending when the reply is
        // returned; the config model removal above is immediate.
        asteriskManager.getTaskExecutorService().execute(() -> getPbxModel().removeExtensionGroup(extensionGroup));

        //Save the xml configuration
        try {
            saveXmlConfiguration();
        } catch(Exception e) {
            return new AsteriskExtensionGroupDeleteReply(e);
        }

        return new AsteriskExtensionGroupDeleteReply();
    }

    @SuppressWarnings({"unchecked"})
    private Reply handle(AsteriskUserStatusSyncEditRequest request) {
        configurationModel.getAsteriskStatusSyncConfig().setConfiguring(true);
        try {
            Element statusSyncElem = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "StatusSync");

            XMLUtilities.loadXMLAttribute(statusSyncElem, "enabled", "true", true, Boolean.class).setValue(String.valueOf(request.getAsteriskStatusSyncConfig().isStatusSyncEnabled()));
            configurationModel.getAsteriskStatusSyncConfig().setStatusSyncEnabled(request.getAsteriskStatusSyncConfig().isStatusSyncEnabled());

            XMLUtilities.loadXMLAttribute(statusSyncElem, "outgoingSyncMethod", "ALL", true, String.class).setValue(String.valueOf(request.getAsteriskStatusSyncConfig().getOutgoingSyncMethod()));
            configurationModel.getAsteriskStatusSyncConfig().setOutgoingSyncMethod(request.getAsteriskStatusSyncConfig().getOutgoingSyncMethod());

            XMLUtilities.loadXMLAttribute(statusSyncElem, "incomingSyncMethod", "DEFAULT", true, String.class).setValue(String.valueOf(request.getAsteriskStatusSyncConfig().getIncomingSyncMethod()));
            configurationModel.getAsteriskStatusSyncConfig().setIncomingSyncMethod(request.getAsteriskStatusSyncConfig().getIncomingSyncMethod());

            //Remove the Status Type Mapping element if it is present
            Nodes statusMappingNodes = xmlConfig.query("/Configuration/StatusSync/StatusTypeMappings");
            // Only the first StatusTypeMappings element is removed; the list is rebuilt from the
            // request, not merged.
            if(statusMappingNodes.size() != 0) {
                ((Element)statusMappingNodes.get(0)).detach();
            }

            //Remove the local status type mapping
            for(AsteriskUserStatusTypeMapping mapping : configurationModel.getAsteriskStatusSyncConfig().getAsteriskUserStatusTypeMappings()) {
                configurationModel.getAsteriskStatusSyncConfig().removeAsteriskUserStatusTypeMapping(mapping);
            }

            //Add the mapping
            Element statusTypeMappingsElem = XMLUtilities.loadXMLElement(statusSyncElem, "StatusTypeMappings");
            // Each mapping is written as a StatusTypeMapping holding a ServerStatusType and an
            // AsteriskStatusType element with the identifiers as text. The xml is appended before
            // the descriptor lookups, so a missing descriptor throws with that element and earlier
            // mappings already in place.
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
                AsteriskUserStatusTypeConfigDescriptor asteriskType = (AsteriskUserStatusTypeConfigDescriptor) configurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier", mapping.getAsteriskType().getIdentifier());
                if(asteriskType == null) {
                    throw new ConfigurationException("Failed to save mapping: The asterisk status type descriptor "+mapping.getAsteriskType().getIdentifier()+" could not be found");
                }

                //map the server status type
                UserStatusTypeConfigDescriptor serverType = (UserStatusTypeConfigDescriptor) coreServerConfigurationModel.getUserStatusTypeConfigDescriptors().get("identifier", mapping.getServerType().getIdentifier());
                if(serverType == null) {
                    throw new ConfigurationException("Failed to save mapping: The server status type descriptor "+mapping.getServerType().getIdentifier()+" could not be found");
                }

                // Built from the model's descriptors found by identifier, not from the request's
                // descriptor objects.
                configurationModel.getAsteriskStatusSyncConfig().addAsteriskUserStatusTypeMapping(new AsteriskUserStatusTypeMapping(asteriskType,serverType));
            }


            //Remove the Status Priorities element if it is present
            Nodes statusPrioritiesNodes = xmlConfig.query("/Configuration/StatusSync/StatusPriorities");
            // Priorities are rebuilt the same way, replacing the whole StatusPriorities element.
            if(statusPrioritiesNodes.size() != 0) {
                ((Element)statusPrioritiesNodes.get(0)).detach();
            }

            //Add the new status priorities
            Element statusPrioritiesElem = XMLUtilities.loadXMLElement(statusSyncElem, "StatusPriorities");
            // An entry ("x", 3) becomes a StatusPriority element with identifier="x" and
            // priority="3", and sets priority 3 on the Asterisk descriptor whose identifier is
            // "x".
            for(Map.Entry<String,Integer> priority : request.getStatusPriorities().entrySet()) {
                Element statusPriorityElem = new Element("StatusPriority");
                statusPrioritiesElem.appendChild(statusPriorityElem);

                //Add the status mapping identifier
                statusPriorityElem.addAttribute(new Attribute("identifier",priority.getKey()));

                //Add the priority
                statusPriorityElem.addAttribute(new Attribute("priority", String.valueOf(priority.getValue())));

                //Update the live config
                AsteriskUserStatusTypeConfigDescriptor descriptor = (AsteriskUserStatusTypeConfigDescriptor) configurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier",priority.getKey());
                // Only Asterisk status type descriptors are accepted here, not server ones.
                if(descriptor == null) {
                    throw new ConfigurationException("Failed to update status type proirity: "+priority.getKey()+" is not a valid status type");
                }
                descriptor.setPriority(priority.getValue().intValue());
            }


            //Save the xml configuration
            saveXmlConfiguration();
        } catch(Exception e) {
            // Any failure, including the ConfigurationException thrown above, becomes an error
            // reply; the finally block still clears the configuring flag.
            return new Reply(e);
        } finally {
            configurationModel.getAsteriskStatusSyncConfig().setConfiguring(false);
        }

        return new Reply();
    }

    /**
     * Returns the first candidate, in query order, whose attribute equals value, or whose whole
     * text content equals it when attributeName is null. Returns null when nothing matches or
     * candidates is empty. Every candidate must be an Element.
     */
    private static Element findMatchingElement(Nodes candidates, String attributeName, String value) {
        // A null value becomes the string "null", so it only matches an element whose value is
        // literally that text.
        String expected = String.valueOf(value);
        for(int i = 0; i < candidates.size(); i++) {
            Element element = (Element) candidates.get(i);
            // getAttributeValue gives null for a missing attribute and equals(null) is false, so
            // such elements are skipped.
            String actual = attributeName == null ? element.getValue() : element.getAttributeValue(attributeName);
            if(expected.equals(actual)) {
                return element;
            }
        }
        return null;
    }

}
