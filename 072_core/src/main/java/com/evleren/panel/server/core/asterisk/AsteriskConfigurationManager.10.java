package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.util.xml.XMLUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the Asterisk configuration in step with license limits and with user and user group
 * removals. Each change goes to the in-memory configuration model and, when persisted, to the
 * asterisk.xml document.
 */
public class AsteriskConfigurationManager implements RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener {

    /* LOGGER */
    private static Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);

    private final AsteriskManager asteriskManager;

    /**
     * Holds the asterisk configuration.
     */
    private final AsteriskConfigurationModel configurationModel;

    /* ==================================================================================================================== */
    /* == Private Attributes                                                                                               == */
    /* ==================================================================================================================== */
    /**
     * Holds the xml document source for the asterisk configuration.
     */
    private Document xmlConfig;

    /**
     * Saves the xml configuration.
     *
     * @throws IOException
     */
    private synchronized void saveXmlConfiguration() throws IOException {
        // Rewrites the whole asterisk.xml document under the manager's config path. Every
        // persisted enable or disable calls this once, so N changes mean N full writes.
        XMLUtilities.writeXML(asteriskManager.getConfigPath() + File.separator + "asterisk.xml", xmlConfig);
    }

    public synchronized void updateEnabledPBXs() {
        logger.debug("Updating enabled PBXs");
        LicenseInfo licenseInfo = asteriskManager.getCoreServerLicenseModel().getLicenseInfo();
        // Without license info or an "asterisk" module license, every PBX is disabled. Those
        // disables are not saved, so the enabled flags in the XML survive until a license is
        // present again.
        if (licenseInfo != null && licenseInfo.getModuleLicenses().containsIndex("moduleId", "asterisk")) {
            ModuleLicenseInfo asteriskModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "asterisk");
            ModuleLicensePropertyInfo pbxLimitProperty = asteriskModuleLicense.getProperties().get("key", "pbx_connections");
            // A missing "pbx_connections" property leaves the limit at 0. With a limit of 0, every
            // configured PBX is disabled and saved.
            int pbxLimit = 0;
            if (pbxLimitProperty != null) {
                try {
                    pbxLimit = Integer.parseInt(pbxLimitProperty.getValue());
                } catch (Exception e) {
                    logger.error("Failed to parse pbx connections limit: setting value to 0");
                    // An unparseable value also falls back to 0, so a bad license value disables
                    // every PBX rather than allowing them all.
                    pbxLimit = 0;
                }
            }

            // -1 means no limit. Each server's in-memory and proxy flags are matched to its
            // configured enabled flag, and nothing is written back.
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
                // Under a limit, servers are taken in the model's iteration order. With a limit of
                // 2 and enabled servers A, B, C, only A and B stay enabled and C is disabled.
                int enabled = 0;
                for (AsteriskPbxServerConfiguration asteriskPbxServerConfiguration : configurationModel.getPbxServers().values()) {
                    // Servers over the limit are saved with enabled="false". Raising the limit
                    // later does not bring them back on its own.
                    if (asteriskPbxServerConfiguration.isEnabled() && enabled < pbxLimit) {
                        try {
                            enablePBX(asteriskPbxServerConfiguration, true);
                            // The counter only advances after a successful enable, so a server
                            // that fails does not use up a license slot.
                            enabled++;
                        } catch (Exception e) {
                            logger.error("Failed to enable pbx", e);
                        }
                    } else {
                        // disable
                        try {
                            // Configured-disabled servers are saved as disabled again, which
                            // rewrites the file even when nothing changed.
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
        // The XML is updated and saved before the model flags. If the element is missing or the
        // write fails, the model keeps its previous state.
        if (save) {
            Nodes pbxNode = xmlConfig.query("/Configuration/PBXServers/PBXServer[@id='" + pbxServerConfiguration.getId() + "']");
            if (pbxNode.size() == 0) {
                // Thrown when the configuration model holds a server with no matching PBXServer
                // element in the document.
                throw new ConfigurationException("PBX xml element not found");
            }
            Element pbxElement = (Element) pbxNode.get(0);
            ((Element) pbxElement).getAttribute("enabled").setValue("true");

            saveXmlConfiguration();
        }
        pbxServerConfiguration.setEnabled(true);
        // The proxy flag always follows the enabled flag here.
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
        if (save) {
            // Same lookup as in enablePBX. Only the first matching element is changed.
            Nodes pbxNode = xmlConfig.query("/Configuration/PBXServers/PBXServer[@id='" + pbxServerConfiguration.getId() + "']");
            if (pbxNode.size() == 0) {
                throw new ConfigurationException("PBX xml element not found");
            }
            Element pbxElement = (Element) pbxNode.get(0);
            ((Element) pbxElement).getAttribute("enabled").setValue("false");

            saveXmlConfiguration();
        }
        pbxServerConfiguration.setEnabled(false);

        // Disabling also turns the proxy off, mirroring enablePBX.
        pbxServerConfiguration.setProxyEnabled(false);
    }

    /**
     * Updates the enabled queues
     */
    public synchronized void updateEnabledQueues() {
        logger.debug("Updating enabled queues");
        LicenseInfo licenseInfo = asteriskManager.getCoreServerLicenseModel().getLicenseInfo();
        if (licenseInfo != null && licenseInfo.getModuleLicenses().containsIndex("moduleId", "asterisk")) {
            ModuleLicenseInfo asteriskModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "asterisk");
            // The queue limit uses the same rules as the PBX limit: a missing or unparseable
            // "queues" value means 0, and -1 means unlimited.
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
                            // Each configured queue is matched to its live queue through the
                            // "configurationId" index. Any failure is logged, and the loop moves
                            // on to the next queue.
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
                // Queues are taken in configuration iteration order. Only the first queueLimit
                // enabled ones that enable successfully are kept on.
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
        // The live queue's configuration id links it back to its configuration. Without that
        // entry, neither the XML nor the model is touched.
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
            // The document is changed and saved before either in-memory flag, so a failed save
            // leaves both flags unchanged.
            queueElement.getAttribute("enabled").setValue("true");
            saveXmlConfiguration();
        }
        // Both the configuration and the live queue carry the flag, and the two are kept equal.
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
            // Persisted only when save is true. The no-license and unlimited paths change the
            // in-memory flags only.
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
        // Only removals of users and user groups are handled. Other collections and event types
        // are ignored.
        if (event.getCollectionName().equals("user")) {
            if (event.getType().equals(CollectionChangeEvent.Type.REMOVE)) {
                UserConfiguration userConfiguration = (UserConfiguration) event.getValue();
                String userId = userConfiguration.getId();

                // Remove any xml user entries
                Nodes userNodes = this.xmlConfig.query("//User[@id='" + userId + "']");
                // The query result is a fixed list, so detaching nodes while looping by index
                // skips none of them.
                for (int i = 0; i < userNodes.size(); i++) {
                    Element userElement = (Element) userNodes.get(i);
                    userElement.detach();
                }

                // Remove any assigned extensions
                UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> extensions = AsteriskAdminUtils.loadUserExtensionCollection(userConfiguration);
                // Extensions assigned to the removed user are left unassigned rather than deleted.
                if (extensions != null) {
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
                // The configuration model is cleared to match the detached XML entries.
                for (AsteriskExtensionGroupConfiguration config : extensionGroupConfigurations) {
                    config.removeUser(userConfiguration);
                    config.removeEditor(userConfiguration);
                    config.removeViewer(userConfiguration);
                }

                // remove from pbx model
                User liveUser = asteriskManager.getUserService().getByConfigurationId(userId);
                IndexedCollection<ExtensionGroup> extensionGroups = getPbxModel().getExtensionGroups();
                // If the user is not live, the live extension groups are left unchanged.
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
                // Queue alert sets in the model drop the user from both their included and
                // excluded lists.
                configurationModel.getQueueAlerts().values().forEach(alert -> {
                    alert.removeIncludedUser(userConfiguration.getId());
                    alert.removeExcludedUser(userConfiguration.getId());
                });

                // attempt to save the changes
                try {
                    // One save covers all of the removals above. If it fails, the error is only
                    // logged, and the in-memory changes stay even though the file may still list
                    // the user.
                    saveXmlConfiguration();
                } catch (Exception e) {
                    logger.error("Failed to save xml configuration", e);
                }
            }
        } else if (event.getCollectionName().equals("userGroup")) {
            if (event.getType().equals(CollectionChangeEvent.Type.REMOVE)) {
                // Only the included-user-group entries are removed from the XML and the model.
                UserGroupConfiguration userGroup = (UserGroupConfiguration) event.getValue();
                // Remove From Queue Alert Set Included User Groups
                Nodes includeUserGroupNodes = this.xmlConfig.query("/Configuration/QueueAlerts/QueueAlertSet/IncludedUserGroup[@id='" + userGroup.getId() + "']");
                for (int i = 0; i < includeUserGroupNodes.size(); i++) {
                    Element includeUserGroupsElement = (Element) includeUserGroupNodes.get(i);
                    includeUserGroupsElement.detach();
                }
                configurationModel.getQueueAlerts().values().forEach((alert) -> alert.removeIncludedUserGroup(userGroup.getId()));

                try {
                    // As with users, a failed save is logged, and the detached elements and model
                    // changes are kept.
                    saveXmlConfiguration();
                } catch (Exception e) {
                    logger.error("Failed to save xml configuration", e);
                }

            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any property change re-applies both limits, PBXs first and then queues.
        updateEnabledPBXs();
        updateEnabledQueues();
    }
}
