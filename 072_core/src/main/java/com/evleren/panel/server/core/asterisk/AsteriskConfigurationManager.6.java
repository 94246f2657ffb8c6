package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.model.config.AlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisableQueueReply;
import com.evleren.panel.lib.admin.asterisk.request.DisableQueueRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnableQueueReply;
import com.evleren.panel.lib.admin.asterisk.request.EnableQueueRequest;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.enums.AlertType;
import com.evleren.panel.lib.pbx.model.Queue;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves admin requests for Asterisk configuration by editing the XML document and the
 * configuration model together. Each handler changes and saves the XML first, and touches the
 * model only after the save succeeds.
 */
public class AsteriskConfigurationManager implements RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener {

    private static Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);

    private final AsteriskManager asteriskManager;

    private final AsteriskConfigurationModel configurationModel;

    /**
     * In-memory configuration document. Edits reach disk only through saveXmlConfiguration.
     */
    private Document xmlConfig;

    /**
     * Builds an XPath 1.0 string literal, which has no escape syntax. A value with no single quote
     * uses single quotes, and one with no double quote uses double quotes. Otherwise it splits on
     * single quotes and rejoins them with concat: a'b"c becomes concat('a', "'", 'b"c').
     */
    private static String xpathLiteral(String value) {
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        StringBuilder sb = new StringBuilder("concat(");
        // The limit of -1 keeps trailing empty parts, so a value ending in a quote keeps it. For
        // example, x' becomes concat('x', "'", '').
        String[] parts = value.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(", \"'\", ");
            }
            sb.append('\'').append(parts[i]).append('\'');
        }
        return sb.append(')').toString();
    }

    /**
     * Applies each requested queue alert set on its own. A failure is collected and skips only
     * that set. The reply lists the sets that were fully applied, plus the collected exceptions
     * when there are any.
     */
    private Reply handleQueueAlertUpdate(AsteriskQueueAlertConfigurationRequest request) {
        AsteriskQueueAlertConfiguration[] queueAlerts = request.getQueueAlerts();
        List<Exception> exceptions = new LinkedList<>();
        Set<AsteriskQueueAlertConfiguration> updatedQueueAlerts = new HashSet<>();
        for (AsteriskQueueAlertConfiguration queueAlert : queueAlerts) {
            // The set must already exist in the model. This handler never creates sets.
            if (configurationModel.getQueueAlerts().get(queueAlert.getId()) == null) {
                logger.warn("Failed Updating Queue Alert - Queue Alert with the given id does not exist: {}", queueAlert);
                exceptions.add(new ConfigurationException("Queue Alert does not exist."));
                continue;
            }
            // The id goes through xpathLiteral so that an id containing quotes still forms a valid
            // expression.
            Nodes queueAlertNodes = xmlConfig.query(new StringBuilder().append("/Configuration/QueueAlerts/QueueAlertSet[@id=")
                    .append(xpathLiteral(String.valueOf(queueAlert.getId()))).append("]").toString());
            if (queueAlertNodes.size() == 0) {
                logger.warn("Failed Updating Queue Alert - Queue Alert xml element was not found: {}", queueAlert);
                exceptions.add(new Exception("Queue Alert xml element not found"));
                continue;
            }
            // Only the first matching element is edited.
            Element queueAlertSetElement = (Element) queueAlertNodes.get(0);
            queueAlertSetElement.getAttribute("displayName").setValue(queueAlert.getDisplayName());
            Nodes includedUserNodes = queueAlertSetElement.query("IncludedUser");
            // Reconciles the XML children with the request. Requested ids already present are
            // removed from this set, and elements not requested are detached. Whatever stays in
            // the set is appended as new. The excluded users and user groups below follow the same
            // pattern.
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
            // After the matching loop, the entries left in this map are alerts missing from the
            // request. They are detached here and removed from the model further down.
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
                // Matches only because each placeholder key carries the element's id.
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
            // The leftover map is read again when updating the model, so it must not change
            // between these two uses.
            xmlAlerts.forEach((alert, ele) -> {
                ele.detach();
            });
            // A save failure skips the model update for this set only. Earlier sets stay saved.
            try {
                saveXmlConfiguration();
            } catch (IOException e) {
                logger.error("Failed Updating Queue Alert - Exception saving xml configuration: {}, ", queueAlert, e);
                exceptions.add(e);
                continue;
            }
            AsteriskQueueAlertConfiguration original;
            // Looked up again because the set may have left the model since the first check. The
            // XML is already saved at this point.
            if ((original = (AsteriskQueueAlertConfiguration) configurationModel.getQueueAlerts().get(queueAlert.getId())) == null) {
                logger.error("Failed Updating Queue Alert - Successfully updatd XML, failed to update Queue Alert in model due to Queue Alert no longer existing: {}", queueAlert);
                exceptions.add(new ConfigurationException("Successfully updatd XML, failed to update Queue Alert in model due to Queue Alert no longer existing"));
                continue;
            }
            // The model changes below are bracketed by setLocked(true) and setLocked(false).
            original.setLocked(true);
            original.setDisplayName(queueAlert.getDisplayName());
            // Every requested user is passed to add. Removal is limited to the ids that were
            // detached from the XML.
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
            // Keys here are the id-only placeholders, not the full alerts.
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
     * Removes each alert set from the XML along with every QueueAlert reference to its id under
     * /Configuration/Queues. It then saves, and only after that updates the model. Failures are
     * collected per set.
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
                // Every matching element is detached, not just the first.
                for (int i = 0; i < queueAlertNode.size(); i++) {
                    Element queueAlertElement = (Element) queueAlertNode.get(i);
                    queueAlertElement.detach();
                }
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
            // Mirrors the XML cleanup above by dropping the alert id from every queue
            // configuration.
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
     * Synchronized so that counting the enabled queues and enabling this one happen together with
     * respect to other enable and disable requests.
     */
    private Reply handle(EnableQueueRequest request) {
        logger.debug("Handling EnableQueueRequest for queue {}", request.getQueue());
        synchronized (this) {
            AsteriskQueueConfiguration queueConfiguration = configurationModel.getQueues().get("id", request.getQueue().getId());
            if (queueConfiguration == null) {
                return new EnableQueueReply(new ConfigurationException("Failed to locate queue configuration object"));
            }
            // The PBX queue is found by configurationId, using the same id that located the
            // configuration.
            Queue queue = getPbxModel().getQueues().get("configurationId", request.getQueue().getId());
            if (queue == null) {
                return new EnableQueueReply(new ConfigurationException("Failed to locate queue"));
            }
            // If both sides are already enabled, the call succeeds without any license check.
            if (queue.isEnabled() && queueConfiguration.isEnabled()) {
                return new EnableQueueReply();
            } else {
                LicenseInfo licenseInfo = asteriskManager.getCoreServerLicenseModel().getLicenseInfo();
                if (licenseInfo == null) {
                    return new EnableQueueReply("Failed to enable queue: Cannot enable a queue without an installed license.");
                }
                ModuleLicenseInfo asteriskModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "asterisk");
                if (asteriskModuleLicense == null) {
                    return new EnableQueueReply("Failed to enable queue: Cannot enable a queue without an installed asterisk module license.");
                }
                ModuleLicensePropertyInfo queueLimitProperty = asteriskModuleLicense.getProperties().get("key", "queues");
                // A missing "queues" property leaves the limit at 0, so the check below refuses
                // every enable. A non-numeric value produces an error reply instead.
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
                enableQueue(queue, true);
            } catch (Exception e) {
                return new EnableQueueReply(new ConfigurationException("Failed to enable queue", e));
            }
            return new EnableQueueReply();
        }
    }

    /**
     * Disabling needs no license check. It is synchronized so it cannot interleave with an enable.
     */
    private Reply handle(DisableQueueRequest request) {
        logger.debug("Handling DisableQueueRequest for user {}", request.getQueue());
        synchronized (this) {
            Queue queue = getPbxModel().getQueues().get("configurationId", request.getQueue().getId());
            if (queue == null) {
                return new DisableQueueReply(new ConfigurationException("Failed to locate queue"));
            }
            try {
                disableQueue(queue, true);
            } catch (Exception e) {
                return new DisableQueueReply(new ConfigurationException("Failed to disable queue", e));
            }
        }
        return new DisableQueueReply();
    }

    private Reply handle(AsteriskConfRoomConfigurationCreateRequest request) {
        logger.debug("Creating asterisk conf room configuration: [identifier={}]", request.getConfRoom().getIdentifier());
        AsteriskConfRoomConfiguration confRoom = request.getConfRoom();
        // Duplicate checks on both id and identifier run before the XML is touched.
        if (configurationModel.getConfRooms().containsIndex("id", confRoom.getId())) {
            return new AsteriskConfRoomConfigurationCreateReply(new ConfigurationException("Conference room already exists."));
        }
        if (configurationModel.getConfRooms().containsIndex("identifier", confRoom.getIdentifier())) {
            return new AsteriskConfRoomConfigurationCreateReply(new ConfigurationException("Another conference room exists with this identifier."));
        }
        try {
            Element confRoomsElement = null;
            // The ConfRooms container is created the first time a room is added.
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
            // If the save throws, the exception is returned and the model is left unchanged.
            saveXmlConfiguration();
        } catch (Exception e) {
            return new AsteriskConfRoomConfigurationCreateReply(e);
        }
        configurationModel.addConfRoom(confRoom);
        return new AsteriskConfRoomConfigurationCreateReply();
    }

}
