package com.evleren.panel.server.core.asterisk;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisablePBXReply;
import com.evleren.panel.lib.admin.asterisk.request.DisablePBXRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnablePBXReply;
import com.evleren.panel.lib.admin.asterisk.request.EnablePBXRequest;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import java.beans.PropertyChangeListener;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves PBX server edits and extension edits and creations. Each handler writes the XML document
 * and saves it first. It changes the in-memory model only after that succeeds, so a failed save
 * leaves the model as it was and returns the exception in the reply.
 */
public class AsteriskConfigurationManager implements RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener {
	private static Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);
		
	private final AsteriskConfigurationModel configurationModel;
	private Document xmlConfig;
	
	private Reply handle(AsteriskPBXServerEditRequest request) {
		logger.debug("Editing asterisk PBX server {}", request.getPbx());
		
		AsteriskPbxServerConfiguration checkPbx = request.getPbx();
		
		// A display name may match only the server being edited, so a server can keep its own
		// name.
		AsteriskPbxServerConfiguration conflictPBX = configurationModel.getPbxServers().<String>get("displayName", checkPbx.getDisplayName());
		if(conflictPBX != null && !conflictPBX.getId().equals(checkPbx.getId())) {
			return new Reply(new ConfigurationException("A PBX server with the given display name already exists"));
		}
		Set<AsteriskPbxServerConfiguration> conflictPBXs = configurationModel.getPbxServers().<Integer>getAll("hashId", checkPbx.getHashId());
		// A hashId match counts as a conflict unless the first server found in the set is this
		// same server.
		if(!conflictPBXs.isEmpty() && !conflictPBXs.iterator().next().getId().equals(checkPbx.getId())) {
			return new Reply(new ConfigurationException("A PBX server with the given connection information already exists"));
		}
		
		AsteriskPbxServerConfiguration pbx = configurationModel.getPbxServers().<String>get("id", checkPbx.getId());
		if(pbx == null) {
			return new Reply(new ConfigurationException("Failed to locate local PBX server with id "+checkPbx.getId()));
		}
		
		// Save to xml configuration
		try {
			// The id goes through xpathLiteral so that a quote in the id cannot end the literal
			// early and change the query.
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
			
			// RecordingAgent is optional in the stored XML and is created on demand. Connection
			// and CDRConnection, by contrast, must already exist. The query is rerun so the new
			// element is picked up.
			Nodes pbxRecAgentNode = pbxServerElement.query("./RecordingAgent");
			if(pbxRecAgentNode.size() == 0) {
				pbxServerElement.appendChild(new Element("RecordingAgent"));
				pbxRecAgentNode = pbxServerElement.query("./RecordingAgent");
			}
			Element pbxRecAgentElement = (Element) pbxRecAgentNode.get(0);
			// Clearing the children before appending makes the text a replacement rather than an
			// addition.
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
				// The cast requires the EnablePBXRequest handler to return an EnablePBXReply. A
				// message from that reply is passed back to the caller, while the disable path
				// forwards only exceptions.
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
	
	private Reply handle(AsteriskExtensionConfigurationEditRequest request) {
		logger.debug("Editing asterisk extension configuration: [extension={}]", request.getExtension().getExtension());
		
		AsteriskExtensionConfiguration extension = request.getExtension();
		
		// Check for an extension with same id
		AsteriskExtensionConfiguration original = null;
		// Looking up by id gives the stored instance that is later updated in place. The request
		// object is only read from.
		if((original = configurationModel.getExtensions().<String>get("id", extension.getId())) == null) {
			return new AsteriskExtensionConfigurationEditReply(new ConfigurationException("Extension does not exist."));
		}
		// Check to see if an extension exists with this peer
		AsteriskExtensionConfiguration checkExtension = null;
		// A matching peer or number is allowed when it belongs to the extension being edited, so
		// unchanged values pass.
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
			
			Element voiceMailElement = XMLUtilities.loadXMLElement(extensionElement, "VoiceMail");
			voiceMailElement.getAttribute("context").setValue(extension.getVoiceMailContext());
			voiceMailElement.getAttribute("mailBox").setValue(extension.getVoiceMailBox());
			
			// These children are expected in the layout written by the create handler. If one is
			// missing, the null result is dereferenced and the exception is returned by the catch
			// below.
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
			// The timeout is stored as its decimal string form.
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
			// The Extensions container is created the first time an extension is added.
			if((extensionsElement = xmlConfig.getRootElement().getFirstChildElement("Extensions")) == null) {
				extensionsElement = new Element("Extensions");
				xmlConfig.getRootElement().appendChild(extensionsElement);
			}
			
			// This element layout must match what the edit handler queries. That means an id
			// attribute plus the VoiceMail, Peer, AltOriginationMethod, AgentLogin and Overrides
			// children, with OriginatingContext, RedirectingContext and OriginateTimeout under
			// Overrides.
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
			
			// The new element joins the document only after all its children are built, so an
			// exception while building adds no partial Extension.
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
	 * Builds an XPath 1.0 string literal, which has no escape syntax. The value is wrapped in
	 * single quotes unless it contains one, then in double quotes. If it contains both, it is
	 * split on apostrophes and joined with concat(). Example: a'b"c gives concat('a',"'",'b"c'). A
	 * null value becomes the text "null".
	 */
	private static String xpathLiteral(String value) {
		String text = String.valueOf(value);
		if(text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if(text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		StringBuilder builder = new StringBuilder("concat(");
		// The -1 limit keeps trailing empty parts, so a trailing apostrophe survives. Example: x'
		// gives concat('x',"'",''). At least two parts always exist here, so concat() always gets
		// the two arguments it requires.
		String[] parts = text.split("'", -1);
		for(int i = 0; i < parts.length; i++) {
			if(i > 0) {
				builder.append(",\"'\",");
			}
			builder.append('\'').append(parts[i]).append('\'');
		}
		builder.append(')');
		return builder.toString();
	}
}
