package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.UserExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserExtensionAssociationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserExtensionAssociationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserSharedRecordingExtensionAssociationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.DefaultExtensionSaveRequest;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles admin requests for conference rooms, parking lots and user–extension links. Each handler
 * checks the request against the model, changes xmlConfig, writes it with saveXmlConfiguration,
 * and only then updates the model.
 */
public class AsteriskConfigurationManager implements RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener {

    private static Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);
    private final AsteriskConfigurationModel configurationModel;
    private final CoreServerConfigurationModel coreServerConfigurationModel;
    /**
     * Changed in place by every handler. Each save writes the whole document, including changes
     * made by earlier handlers.
     */
    private Document xmlConfig;

    private Reply handle(AsteriskConfRoomConfigurationEditRequest request) {

        logger.debug("Editing asterisk conf room configuration: [identifier={}]", request.getConfRoom()
                .getIdentifier());

        // ---
        // First we need to make sure we can find the conf room model object
        // ---
        AsteriskConfRoomConfiguration confRoom = request.getConfRoom();
        AsteriskConfRoomConfiguration original = null;
        // The room is located by id, because the identifier itself may be changed by this request.
        if ((original = (AsteriskConfRoomConfiguration) configurationModel.getConfRooms().get("id", confRoom.getId())) == null) {
            return new AsteriskConfRoomConfigurationEditReply(new ConfigurationException("Conference room does not exist."));
        }

        // ---
        // Next, make sure the identifier is not being used by anyone else
        // ---
        AsteriskConfRoomConfiguration checkConfRoom = null;
        if ((checkConfRoom = (AsteriskConfRoomConfiguration) configurationModel.getConfRooms().get("identifier",
                confRoom.getIdentifier())) != null) {
            // Finding the same identifier on the room being edited is allowed, so an edit that
            // keeps its identifier passes. Only a different room holding it is rejected.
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
            // A missing attribute or Destination child raises an exception inside the try, which
            // comes back as the reply's error.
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
        original.setName(confRoom.getName());
        original.setIdentifier(confRoom.getIdentifier());
        original.setDestinationContext(confRoom.getDestinationContext());
        original.setDestinationExtension(confRoom.getDestinationExtension());
        original.setLocked(false);

        return new AsteriskConfRoomConfigurationEditReply();
    }

    private Reply handle(AsteriskConfRoomConfigurationDeleteRequest request) {

        Exception exception = null;

        // ---
        // For keeping track of the conference rooms that were succesfully removed
        // ---
        Set<AsteriskConfRoomConfiguration> deletedConfRooms = new HashSet<AsteriskConfRoomConfiguration>();

        // One room failing does not stop the others. Each failure only records its exception and
        // moves on.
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
            // Reached only when the room's element was found and detached, so deletedConfRooms
            // lists exactly the rooms removed from the document.
            this.configurationModel.removeConfRoom(confRoom);
            deletedConfRooms.add(confRoom);
        }

        try {
            // The document is saved once, after all removals, even when no element was removed.
            saveXmlConfiguration();
        } catch (Exception e) {
            logger.error("Exception saving xml configuration", e);
            exception = e;
        }

        // When several rooms fail, only the last exception recorded is reported, alongside the
        // rooms that were removed.
        if (exception != null) {
            return new AsteriskConfRoomConfigurationDeleteReply(deletedConfRooms, exception);
        } else {
            return new AsteriskConfRoomConfigurationDeleteReply(deletedConfRooms);
        }
    }

    private Reply handle(AsteriskParkingLotConfigurationCreateRequest request) {

        logger.debug("Creating asterisk parking lot configuration: [identifier={}]", request.getParkingLot()
                .getIdentifier());

        // ---
        // First verify that a parking lot with this id and identifier
        // does not already exist
        // ---
        AsteriskParkingLotConfiguration parkingLot = request.getParkingLot();
        // Both the id and the identifier must be unused before anything is added to the document.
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
            // The ParkingLots container is created on first use, so a document without one still
            // accepts a parking lot.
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

        // The model gains the lot only after the save succeeded.
        this.configurationModel.addParkingLot(parkingLot);
        return new AsteriskParkingLotConfigurationCreateReply();
    }

    private Reply handle(AsteriskParkingLotConfigurationEditRequest request) {

        logger.debug("Editing asterisk parking lot configuration: [identifier={}]", request.getParkingLot()
                .getIdentifier());

        // ---
        // First we need to make sure we can find the parkinglot model object
        // ---
        AsteriskParkingLotConfiguration parkingLot = request.getParkingLot();
        AsteriskParkingLotConfiguration original = null;
        if ((original = (AsteriskParkingLotConfiguration) this.configurationModel.getParkingLots().get("id",
                parkingLot.getId())) == null) {
            return new AsteriskParkingLotConfigurationEditReply(new ConfigurationException("Parking lot does not exist."));
        }

        // ---
        // Next, make sure the identifier is not being used by anyone else
        // ---
        AsteriskParkingLotConfiguration checkParkingLot = null;
        if ((checkParkingLot = (AsteriskParkingLotConfiguration) this.configurationModel.getParkingLots().get(
                "identifier", parkingLot.getIdentifier())) != null) {
            // As with conference rooms, a lot may keep its own identifier. Only another lot
            // holding it is rejected.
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
        original.setName(parkingLot.getName());
        original.setIdentifier(parkingLot.getIdentifier());
        original.setDestinationContext(parkingLot.getDestinationContext());
        original.setDestinationExtension(parkingLot.getDestinationExtension());
        original.setLocked(false);

        return new AsteriskParkingLotConfigurationEditReply();
    }

    /**
     * Same per-item pattern as the conference room delete: failures are recorded and skipped, and
     * one save follows. The reply carries only the last exception, not the list of removed lots.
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
            // Reached only after the lot's element was detached.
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

    private Reply handle(AsteriskUserExtensionAssociationEditRequest request) {

        logger.debug("Handling AsteriskUserExtensionAssociationEditRequest.");

        // ---
        // First we need to get the user configuration
        // ---
        UserConfiguration originalUser = (UserConfiguration) this.coreServerConfigurationModel.getUsers().get("id",
                request.getUser().getId());
        // The user is resolved from the core model by id, so later changes apply to that stored
        // instance rather than to the user sent in the request.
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
            Nodes extensionNode = xmlConfig.query("/Configuration/Extensions/Extension[@id="
                    + xpathLiteral(asteriskExtensionConfiguration.getId()) + "]");
            if (extensionNode.size() == 0) {
                return new AsteriskUserExtensionAssociationEditReply(new Exception("Extension xml element not found"));
            }
            Element extensionElement = (Element) extensionNode.get(0);
            Nodes userNode = extensionElement.query("./User[@id=" + xpathLiteral(originalUser.getId()) + "]");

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
                // Computed before the removal, so the extension's user is cleared only when the
                // user's collection actually held it.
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
        UserConfigurationParameter param = (UserConfigurationParameter) originalUser.getParameters().get("key",
                "com.evleren.panel.pbx.user.param.default_ext");
        // A default extension is chosen only when the user has none and the request names at least
        // one extension. It is the first one the request's collection yields, so its order decides
        // which extension that is.
        if ((param == null || param.getValue() == null) && !request.getExtensions().isEmpty()) {
            // ---
            // Retrieve the first extension in the list of new extensions associated to the supplied user
            // ---
            AsteriskExtensionConfiguration extension = (AsteriskExtensionConfiguration) request.getExtensions()
                    .iterator().next();

            UserExtensionConfiguration extenConfig = new UserExtensionConfiguration(originalUser, extension);
            DefaultExtensionSaveRequest defaultRequest = new DefaultExtensionSaveRequest(extenConfig);
            // Runs after the associations are saved. If it fails, the error is returned, but the
            // new associations remain written.
            Reply defaultReply = this.handle(defaultRequest);
            if (defaultReply.getException() != null) {
                logger.error("Failed to save default extension", defaultReply.getException());
                return new AsteriskUserExtensionAssociationEditReply(defaultReply.getException());
            }
        }

        return new AsteriskUserExtensionAssociationEditReply();
    }

    private Reply handle(AsteriskUserSharedRecordingExtensionAssociationEditRequest request) {

        logger.debug("Handling AsteriskUserSharedRecordingExtensionAssociationEditRequest.");
        UserConfiguration originalUser = (UserConfiguration) this.coreServerConfigurationModel.getUsers().get("id",
                request.getUser().getId());
        if (originalUser == null) {
            return new Reply(new IllegalStateException("Failed to locate user"));
        }
        // The user's own element holds the SharedRecordingExtensions list, so it must already
        // exist in the document.
        Nodes userNode = xmlConfig.query("/Configuration/Users/User[@id=" + xpathLiteral(originalUser.getId()) + "]");
        if (userNode.size() == 0) {
            return new Reply(new IllegalStateException("User xml element not found"));
        }
        Element userElement = (Element) userNode.get(0);
        UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> asteriskExtensionConfigurations = AsteriskAdminUtils.loadOrCreateUserSharedRecordingExtensionCollection(originalUser);
        Collection<AsteriskExtensionConfiguration> requestExtensions = request.getExtensions();
        Set<AsteriskExtensionConfiguration> addedSharedRecordingExtensions = new HashSet<AsteriskExtensionConfiguration>(
                requestExtensions);   // will be added to model and xml document
        // Set differences against the stored collection. With stored {A, B} and request {B, C}, C
        // is added and A is removed, and B is left untouched. Both sets rely on the extensions'
        // equals and hashCode.
        addedSharedRecordingExtensions.removeAll(asteriskExtensionConfigurations.values());
        Set<AsteriskExtensionConfiguration> removedSharedRecordingExtensions = new HashSet<AsteriskExtensionConfiguration>(
                asteriskExtensionConfigurations.values());   // will be removed from updated model and xml document
        removedSharedRecordingExtensions.removeAll(requestExtensions);
        // Removals run before additions. A missing SharedRecordingExtension element returns before
        // the save, so nothing from this request is written to disk.
        for (AsteriskExtensionConfiguration extension : removedSharedRecordingExtensions) {
            Nodes node = userElement.query("./SharedRecordingExtensions/SharedRecordingExtension[@id="
                    + xpathLiteral(extension.getId()) + "]");
            if (node.size() == 0) {
                return new Reply(new IllegalArgumentException("SharedRecordingExtension xml element not found."));
            }
            ((Element) node.get(0)).detach();   // remove from xml document
            asteriskExtensionConfigurations.removeElement(extension);   // remove from updated model
        }
        for (AsteriskExtensionConfiguration extension : addedSharedRecordingExtensions) {
            // The container is fetched inside the loop and used as the parent for each new
            // SharedRecordingExtension element.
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
     * Quotes any value as an XPath 1.0 string literal so that it is matched as text and cannot
     * become part of the expression. XPath 1.0 has no escape inside a literal. Single quotes are
     * used when the value has none, double quotes when it has no double quote, and otherwise a
     * concat() call. For example, a'b"c becomes concat('a', "'", 'b"c'). A null value becomes the
     * text "null".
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
        // The -1 limit keeps trailing empty pieces, so a value ending in a quote keeps it: x'
        // splits into ["x", ""] and yields concat('x', "'", '').
        String[] parts = s.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(", \"'\", ");
            }
            sb.append('\'').append(parts[i]).append('\'');
        }
        return sb.append(')').toString();
    }

}
