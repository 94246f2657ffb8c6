/*
 * Loads the voicemail agent settings from voicemail.xml in the agent's config directory, publishes
 * them as a shared model and accepts requests to edit them. start reads the XML, copies four
 * attributes into configModel, writes the document back, adds the local IP and host name, then
 * registers the model and a request listener under names ending in the identifier read from the
 * XML. The edit handler updates the XML attributes and the model together, saves the file and
 * reloads the voicemail agent controller.
 */
package com.evleren.panel.agent.asterisk.voicemail;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskVoicemailAgentConfigModel;
import com.evleren.panel.lib.admin.asterisk.request.EditAsteriskVMAgentConfigReply;
import com.evleren.panel.lib.admin.asterisk.request.EditAsteriskVMAgentConfigRequest;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;

import java.io.File;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Nodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskVoicemailConfigManager implements IRequestListener {
	private Document xmlConfig;
	/**
	 * Filled in place by start and the edit handler; getConfigModel returns this same instance, so
	 * holders of it see later edits.
	 */
	private AsteriskVoicemailAgentConfigModel configModel = new AsteriskVoicemailAgentConfigModel();
	private static final Logger logger = LoggerFactory.getLogger(AsteriskVoicemailConfigManager.class);
	public AsteriskVoicemailAgentConfigModel getConfigModel() {
		return this.configModel;
	}
	public void start() throws Exception {
		logger.debug("Starting AsteriskVoicemailConfigManager");
		xmlConfig = XMLUtilities.loadXML(Activator.getConfigPath()+File.separator+"voicemail.xml");
		// A missing required attribute throws here and aborts start before anything is registered.
		parseConfig();
		saveXmlConfiguration();
		// A failed lookup leaves "unknown" in the model instead of stopping start; the host name
		// below works the same way.
		String ip = "unknown";
		try {
			ip = Utilities.getLocalIp();
		} catch (Exception e) {
			logger.error("Failed to get system ip",e);
		}
		configModel.setIp(ip);
		String hostname = "unknown";
		try {
			hostname = Utilities.getLocalHostName();
		} catch (Exception e) {
			logger.error("Failed to get system hostname",e);
		}
		configModel.setHostName(hostname);

		logger.debug("Publishing voicemail configuration model to MTL.");
		// Both names include the identifier, so they are valid only after parseConfig has set it.
		Activator.getCommunicationManager().getModelTransportManager().registerModel("com.evleren.panel.asterisk.voicemail.config-"+configModel.getIdentifier(), configModel);
		Activator.getCommunicationManager().getRequestManager().registerRequestListener("com.evleren.panel.asterisk.voicemail.config.request-"+configModel.getIdentifier(), this);

	}
	public void stop() {
		logger.debug("Stopping AsteriskVoicemailConfigManager");
		Activator.getCommunicationManager().getRequestManager().unregisterRequestListener("com.evleren.panel.asterisk.voicemail.config.request-"+configModel.getIdentifier());
		try {
			Activator.getCommunicationManager().getModelTransportManager().unregisterModel("com.evleren.panel.asterisk.voicemail.config-"+configModel.getIdentifier(), configModel);
		} catch (Exception e) {
			logger.error("Failed to unregister voicemail configuration model");
		}
	}
	private void parseConfig() throws XMLException, ConfigurationException {
		// Each query uses only the first match; an empty result becomes a ConfigurationException
		// naming the missing setting. The identifier is read here but the edit handler never
		// changes it.
		Nodes identifierNode = xmlConfig.query("//VoicemailAgent/@identifier");
		if (identifierNode.size()==0) throw new ConfigurationException("Failed to locate voicemail agent identifier");
		configModel.setIdentifier(((Attribute)identifierNode.get(0)).getValue());
		Nodes voiceMailRoot = xmlConfig.query("//VoicemailAgent/@rootDirectory");
		if (voiceMailRoot.size()==0) throw new ConfigurationException("Failed to locate voicemail root directory");
		configModel.setRootPath(((Attribute)voiceMailRoot.get(0)).getValue());
		Nodes resourceHost = xmlConfig.query("//Resource/@host");
		if (resourceHost.size()==0) throw new ConfigurationException("Failed to locate voicemail resource host");
		configModel.setResourceHost(((Attribute)resourceHost.get(0)).getValue());
		Nodes resourceExtension = xmlConfig.query("//Resource/@extension");
		if (resourceExtension.size()==0) throw new ConfigurationException("Failed to locate voicemail resource extension");
		configModel.setResourceExtension(((Attribute)resourceExtension.get(0)).getValue());		
	}
	private EditAsteriskVMAgentConfigReply handle(EditAsteriskVMAgentConfigRequest request) {
		logger.debug("Handling EditAsteriskVMAgentConfigRequest");
		AsteriskVoicemailAgentConfigModel config = request.getConfig();
		// When root path, resource host and resource extension all equal the current values,
		// success is returned without touching the file or reloading; a difference in any one
		// triggers the full rewrite.
		if (configModel.getRootPath().equals(config.getRootPath()) &&
			configModel.getResourceHost().equals(config.getResourceHost()) &&
			configModel.getResourceExtension().equals(config.getResourceExtension())
			) return new EditAsteriskVMAgentConfigReply();

		// get(0) relies on the attributes parseConfig found at start still being in the document.
		Nodes voiceMailRoot = xmlConfig.query("//VoicemailAgent/@rootDirectory");
		((Attribute)voiceMailRoot.get(0)).setValue(request.getConfig().getRootPath());
		Nodes resourceHost = xmlConfig.query("//Resource/@host");
		((Attribute)resourceHost.get(0)).setValue(request.getConfig().getResourceHost());
		Nodes resourceExtension = xmlConfig.query("//Resource/@extension");
		((Attribute)resourceExtension.get(0)).setValue(request.getConfig().getResourceExtension());
		configModel.setRootPath(config.getRootPath());
		configModel.setResourceHost(config.getResourceHost());
		configModel.setResourceExtension(config.getResourceExtension());
		
		// If saving fails, the reply carries the exception while the in-memory XML and model
		// already hold the new values, and no reload happens.
		try {
			saveXmlConfiguration();
		} catch (Exception e) {
			logger.error("Failed to save voicemail configuration xml",e);
			return new EditAsteriskVMAgentConfigReply(e);
		}
		try {
			Activator.reloadVoiceMailAgentController();
		} catch (Exception e) {
			logger.error("Failed to reload voice mail agent",e);
			return new EditAsteriskVMAgentConfigReply(e);
		}
		return new EditAsteriskVMAgentConfigReply();
	}
	/**
	 * Synchronized on this manager, so start and an edit request cannot write the file at the same
	 * time; the whole document replaces voicemail.xml at the path it was loaded from.
	 */
	private synchronized void saveXmlConfiguration() throws Exception {
		XMLUtilities.writeXML(Activator.getConfigPath()+File.separator+"voicemail.xml",xmlConfig);
	}
	@Override
	public void handleAction(String clientId, Action action) {}
	@Override
	public Reply handleRequest(String clientId, Request request) {
		// Only edit requests are answered; any other request gets null, without logging.
		if (request instanceof EditAsteriskVMAgentConfigRequest) {
			return handle((EditAsteriskVMAgentConfigRequest)request);
		} 		
		return null;
	}
}
