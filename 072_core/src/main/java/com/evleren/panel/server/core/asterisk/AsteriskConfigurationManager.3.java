package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskCoreServerPropertiesEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskCoreServerPropertiesEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerAddRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserCallSettingsEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserExtensionAssociationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserSharedRecordingExtensionAssociationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserStatusSyncEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskVMAgentListEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.DefaultExtensionSaveRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisablePBXRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisableQueueRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnablePBXReply;
import com.evleren.panel.lib.admin.asterisk.request.EnablePBXRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnableQueueRequest;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import java.beans.PropertyChangeListener;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves admin requests for one server's Asterisk settings. Each change is written into the XML
 * document and saved first, and only then copied into the configuration model, so a failed save
 * leaves the model unchanged.
 */
public class AsteriskConfigurationManager implements
		RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener {

	static private Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);

	private final String serverId;
	private final AsteriskConfigurationModel configurationModel;
	private Document xmlConfig;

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

		// Request types not listed above get a null reply instead of an exception.
		return null;
	}

	public void handleAction(Action action) {
		// This manager serves requests only; any action passed in always throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates any missing top-level sections, writes the request's core settings into them, saves,
	 * and then mirrors the values into the model.
	 */
	private Reply handle(AsteriskCoreServerPropertiesEditRequest request) {
		logger.debug("Editing asterisk core server configuration: [slug={}]", serverId);

		try {
			Element configurationElement = null;
			// Each of the four child elements is created with placeholder defaults when absent.
			// The attribute values are overwritten further down in every case, so the defaults
			// only ensure the attributes exist before getAttribute is called.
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
			// Existing text is cleared first so that repeated edits replace the ConfBridge value
			// instead of appending to it.
			confBridgeElement.removeChildren();
			confBridgeElement.appendChild( new Text( String.valueOf( request.getConfigurationModel().getConfBridge()) ) );
			saveXmlConfiguration();
		} catch (Exception e) {
			return new AsteriskCoreServerPropertiesEditReply(e);
		}

		// The model is updated only after the XML save succeeded. Any exception above returns
		// early and skips all of these setters.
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
	 * Adds a PBX server after rejecting a duplicate display name or hashId, then enables it if the
	 * request asked for that.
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

		boolean isEnabled = pbx.isEnabled();
		// The server is always stored disabled. The requested state is kept in isEnabled and
		// applied further down through the EnablePBXRequest handler, once the server is in the XML
		// and the model.
		pbx.setEnabled(false);	// force reset
		try {
			Nodes pbxServersNode = xmlConfig.query("/Configuration/PBXServers");
			// The PBXServers container is never created here. If it is missing, the add fails and
			// nothing is saved.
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
			Element pbxRecAgentElement = XMLUtilities.loadXmlElement(pbxServerElement, "RecordingAgent");
			pbxRecAgentElement.appendChild(new Text(pbx.getRecordingAgentIdentifier()));
			pbxServersElement.appendChild(pbxServerElement);

			saveXmlConfiguration();
		} catch (Exception e) {
			// Save and XML errors are wrapped in a ConfigurationException so the caller gets one
			// error type for this operation.
			return (new Reply(new ConfigurationException(e)));
		}

		configurationModel.addPbxServer(pbx);

		// If enabling fails, the server stays added and disabled. The reply carries the enable
		// error or message instead of a plain success.
		if (isEnabled) {
			// Relies on the EnablePBXRequest handler always returning an EnablePBXReply; any other
			// reply type would throw ClassCastException here.
			EnablePBXReply enablePBXReply = (EnablePBXReply) handle(new EnablePBXRequest(pbx));
			if (enablePBXReply.getException() != null)
				return (new Reply(enablePBXReply.getException()));
			else if (enablePBXReply.getMessage() != null)
				return (new Reply(enablePBXReply.getMessage()));
		}

		return (new Reply());
	}

	/**
	 * Deletes the PBXServer element whose id matches the request, saves, and then drops the server
	 * from the model.
	 */
	private Reply handle(AsteriskPBXServerDeleteRequest request) {
		logger.debug("Removing asterisk PBX server {}", request.getPbx());

		AsteriskPbxServerConfiguration pbx = request.getPbx();

		try {
			// Match the id by comparing attribute values instead of building it into the XPath expression
			Nodes pbxServerNodes = xmlConfig.query("/Configuration/PBXServers/PBXServer");
			Element pbxServerElement = null;
			for (int i = 0; i < pbxServerNodes.size() && pbxServerElement == null; i++) {
				Element candidate = (Element) pbxServerNodes.get(i);
				// Both sides are compared as text, so the id's type does not matter. The loop
				// stops at the first PBXServer whose id matches.
				if (String.valueOf(pbx.getId()).equals(candidate.getAttributeValue("id")))
					pbxServerElement = candidate;
			}
			// An unknown id is reported as an error reply, and neither the XML nor the model is
			// changed.
			if (pbxServerElement == null)
				return (new Reply(new Exception("PBXServer xml element not found")));

			pbxServerElement.detach();

			saveXmlConfiguration();
		} catch (Exception e) {
			return (new Reply(e));
		}

		// The server is removed from the model only after the detached XML has been saved.
		configurationModel.removePbxServer( pbx );
		return (new Reply());
	}

};
