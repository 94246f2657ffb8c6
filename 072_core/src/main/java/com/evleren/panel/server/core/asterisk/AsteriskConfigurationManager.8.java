package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserCallSettingsConfig;
import com.evleren.panel.lib.admin.asterisk.model.config.UserExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserCallSettingsEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskVMAgentListEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskVMAgentListEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.DefaultExtensionSaveRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisablePBXReply;
import com.evleren.panel.lib.admin.asterisk.request.DisablePBXRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnablePBXReply;
import com.evleren.panel.lib.admin.asterisk.request.EnablePBXRequest;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskConfigurationManager implements RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener {
	private static Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);

	private final AsteriskManager asteriskManager;
	private final AsteriskConfigurationModel configurationModel;
	private final CoreServerConfigurationModel coreServerConfigurationModel;
	private Document xmlConfig;
	
	private Reply handle(EnablePBXRequest request)
	{
		logger.debug("Handling EnablePBXRequest for pbx {}", request.getAsteriskPbxServerConfiguration());
		
		// Locking on this serializes enable and disable requests on the same manager.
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
			// A license without a pbx_connections property leaves the limit at 0, so the count
			// check below always refuses the enable.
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
				// The count is taken inside the synchronized block, so two concurrent enable
				// requests cannot both pass the limit check.
				if (configurationModel.getPbxServers().getAll("enabled", true).size() >= pbxLimit)
					return new EnablePBXReply("Failed to enable pbx: The enabled pbx limit has been reached. Disable another pbx or upgrade your license to enable this pbx.");
			}
			
			try{
				enablePBX(pbx, true);
			}catch(Exception e){
				return new EnablePBXReply(new ConfigurationException("Failed to enable pbx", e));
			}
			
			return new EnablePBXReply();
		}
	}
	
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
	
	private Reply handle(DefaultExtensionSaveRequest request)
	{
		UserExtensionConfiguration userExt = request.getUserExtensionConfiguration();
		logger.debug("Handling DefaultExtensionSaveRequest: [user={},ext={}]", userExt.getUser(), userExt.getExtension());
		
		UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", userExt.getUser().getId());
		if (user == null)
			return new Reply(new IllegalArgumentException("The user does not exist."));
		
		// A null extension clears the user's default extension; the file is saved only if a
		// DefaultExtension element existed.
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
			
			// The parameter is left in place with a null value rather than removed from the user.
			UserConfigurationParameter param = user.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
			if (param != null)
				param.setValue(null);
			
			return new Reply();
		}
		
		AsteriskExtensionConfiguration ext = configurationModel.getExtensions().get("id", userExt.getExtension().getId());
		if (ext == null)
			return new Reply(new IllegalArgumentException("The extension does not exist."));
		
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
			
			defaultElem = XMLUtilities.loadXMLElement(userElem, "DefaultExtension");
			XMLUtilities.setAttributeValue(defaultElem, "id", ext.getId());
			
			saveXmlConfiguration();
		} catch (Exception e) {
			return new Reply(e);
		}
		
		logger.debug("Successfully updated xml configuration for default extension, now updating values.");
		
		// The in-memory parameter is only updated after the XML file has been saved, so a failed
		// save leaves the previous value in the model.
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
	
	public Reply handle(AsteriskUserCallSettingsEditRequest request) {
		logger.debug("Handling AsteriskUserCallSettingsConfig for user {}" + request.getUserConfigurationId());
		
		UserConfiguration user = coreServerConfigurationModel.getUsers().get("id", request.getUserConfigurationId());
		
		if (user == null)
			return new Reply(new IllegalArgumentException("Could not find user configuration with id " + request.getUserConfigurationId()));
		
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
			// Unlike the default extension handler, this takes the first matching User element.
			userElem = (Element)userNode.get(0);
		}
		
		Element callSettingsElem = XMLUtilities.loadXMLElement(userElem, "CallSettings");
		Element transferTypeElem = XMLUtilities.loadXmlElement(callSettingsElem, "TransferType");
		
		// Existing text is cleared first, so the element always holds exactly one transfer type
		// value.
		transferTypeElem.removeChildren();
		transferTypeElem.appendChild(new Text(request.getCallSettings().getTransferType().toString()));
		
		try {
			saveXmlConfiguration();
		} catch (Exception e) {
			return new Reply(e);
		}

		// As with the default extension, the model value changes only after the save succeeds.
		AsteriskUserCallSettingsConfig newCallSettingsConfig = new AsteriskUserCallSettingsConfig(request.getCallSettings().getTransferType());
		callSettingsParam.setValue(newCallSettingsConfig);
		
		return new Reply();
	}
	
	private Reply handle(AsteriskVMAgentListEditRequest request)
	{
		// The two set differences give the changes to apply; with current {a,b} and requested
		// {b,c}, a is removed and c is added. Duplicate names in the request collapse into one.
		Set<String> addedAgents = new HashSet<String>(request.getAgents());
		addedAgents.removeAll(configurationModel.getVoiceMailAgentIdentifiers());
		
		Set<String> removedAgents = new HashSet<String>(configurationModel.getVoiceMailAgentIdentifiers());
		removedAgents.removeAll(request.getAgents());
		
		/* handle removed agents */
		for (String agent : removedAgents)
		{
			// The agent text is quoted with xpathLiteral so names containing quotes still match
			// exactly.
			Nodes node = xmlConfig.query("/Configuration/VoicemailAgents/VoicemailAgent[.="+xpathLiteral(agent)+"]");
			if (node.size() != 0)
				((Element)node.get(0)).detach();
			else
				return new Reply(new IllegalArgumentException("VoicemailAgent xml element not found."));
			
			configurationModel.removeVoiceMailAgentIdentifier(agent);
		}
		
		for (String agent : addedAgents)
		{
			Element agentsElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "VoicemailAgents");
			Element agentElement = new Element("VoicemailAgent");
			agentElement.appendChild(new Text(agent));
			agentsElement.appendChild(agentElement);
			
			configurationModel.addVoiceMailAgentIdentifier(agent);
		}
		
		// One save covers all removals and additions made above.
		try {
			saveXmlConfiguration();
		} catch (Exception e) {
			logger.error("Failed to save asterisk voicemail agent list", e);
			return new AsteriskVMAgentListEditReply(e);
		}
		
		return new AsteriskVMAgentListEditReply();
	}
	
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
			// The ExtensionGroups container is created on first use and reused afterwards.
			if ((extensionGroupsElement = xmlConfig.getRootElement().getFirstChildElement("ExtensionGroups")) == null) {
				extensionGroupsElement = new Element("ExtensionGroups");
				xmlConfig.getRootElement().appendChild(extensionGroupsElement);
			}
			
			Element extensionGroupElement = new Element("ExtensionGroup");
			extensionGroupElement.addAttribute(new Attribute("id", requestGroup.getId()));
			extensionGroupElement.addAttribute(new Attribute("displayName", requestGroup.getDisplayName()));
			// The flag is stored as the text "true" or "false".
			extensionGroupElement.addAttribute(new Attribute("public", Boolean.toString(requestGroup.isPublicGroup())));
			
			// All four member containers are written even when a list is empty, so each saved
			// group has the same shape.
			Element extensionsElement = new Element("GroupExtensions");
			extensionGroupElement.appendChild(extensionsElement);
			Element usersElement = new Element("GroupUsers");
			extensionGroupElement.appendChild(usersElement);
			Element viewersElement = new Element("Viewers");
			extensionGroupElement.appendChild(viewersElement);
			Element editorsElement = new Element("Editors");
			extensionGroupElement.appendChild(editorsElement);
			
			extensionGroupsElement.appendChild(extensionGroupElement);
			
			AsteriskExtensionGroupConfiguration group = new AsteriskExtensionGroupConfiguration(requestGroup.getId(), requestGroup.getDisplayName());
			ExtensionGroup extensionGroupObj = new ExtensionGroup(group.getId(), group.getDisplayName());
			group.setPublicGroup(requestGroup.isPublicGroup());
			extensionGroupObj.setPublicGroup(requestGroup.isPublicGroup());
			
			/* add to our models */
			this.configurationModel.addExtensionGroup(group);
			this.getPbxModel().addExtensionGroup(extensionGroupObj);
			
			for (AsteriskExtensionConfiguration extenConfig : requestGroup.getExtensions())
			{
				Element extenElement = new Element("GroupExtension");
				extenElement.appendChild(new Text(extenConfig.getId()));
				extensionsElement.appendChild(extenElement);
				
				// Every listed extension must exist both as a configuration and as a live
				// Extension keyed by configurationId; otherwise the whole request fails.
				AsteriskExtensionConfiguration localExtenConfig = this.configurationModel.getExtensions().get("id", extenConfig.getId());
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
				
				// Each member, viewer and editor must resolve both to a stored user configuration
				// and to a live User.
				UserConfiguration localUser = this.coreServerConfigurationModel.getUsers().get("id", user.getId());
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
			
			// The file is written once, only after every extension and user has been resolved.
			this.saveXmlConfiguration();
		} catch (Exception e) {
			return new AsteriskExtensionGroupCreateReply(e);
		}
		
		return new AsteriskExtensionGroupCreateReply();
	}
	
	/* builds an XPath 1.0 string literal that matches the given value exactly */
	private static String xpathLiteral(Object value)
	{
		String text = String.valueOf(value);
		// XPath 1.0 string literals have no escape sequence, so the value is wrapped in whichever
		// quote character it does not contain.
		if (text.indexOf('\'') < 0)
			return "'" + text + "'";
		if (text.indexOf('"') < 0)
			return "\"" + text + "\"";
		
		// When the value holds both quote kinds, it is split on the single quote and rebuilt with
		// concat, e.g. a'b"c becomes concat('a', "'", 'b"c').
		StringBuilder sb = new StringBuilder("concat(");
		// The -1 limit keeps trailing empty pieces, so "x'" splits into "x" and "" and yields
		// concat('x', "'", ''), keeping the final quote.
		String[] parts = text.split("'", -1);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append(", \"'\", ");
			sb.append('\'').append(parts[i]).append('\'');
		}
		sb.append(')');
		return sb.toString();
	}
}
