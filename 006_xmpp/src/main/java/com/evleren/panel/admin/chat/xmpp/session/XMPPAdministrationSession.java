/*
 * Tracks the configuration models one core server publishes and hands its XMPP configuration model
 * to the UI. startup reads the "rootUI" and "coreServer" properties and registers this object as a
 * model listener under a key built from the server id; shutdown removes that listener again, so
 * startup must run first. When the model collection arrives, the session subscribes to XMPP models
 * inside it and stores each one it receives. When a model goes away, the matching fields are
 * cleared, so getXMPPConfigurationModel returns null until an XMPP model is available.
 */
package com.evleren.panel.admin.chat.xmpp.session;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.session.AdministrationSession;
import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPConfigurationModel;
import com.evleren.panel.lib.admin.chat.xmpp.service.XMPPConfigurationModelService;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMPPAdministrationSession implements AdministrationSession,
		XMPPConfigurationModelService, ModelClient.ModelListener {

	/**
	 * XMPPChatDriverDefinition uses this name to look the session up in the session manager.
	 */
	public static final String SESSION_NAME = XMPPAdministrationSession.class
			.getName();

	private static final Logger logger = LoggerFactory
			.getLogger(XMPPAdministrationSession.class);

	private CoreServerInstance coreServerInstance;
	private AdministrationRootUI rootUI;

	private ConfigurationModelCollection configurationModels;
	private XMPPConfigurationModel xmppConfigurationModel;

	/**
	 * Both properties are type-checked before anything is registered, so a missing or wrongly
	 * typed value throws and leaves no listener behind.
	 */
	public void startup(Map<String, Object> properties) throws Exception {
		Object applicationObj = properties.get("rootUI");
		if (!(applicationObj instanceof AdministrationRootUI))
			throw new IllegalArgumentException(
					"No AdministratorApplication provided.");
		this.rootUI = (AdministrationRootUI) applicationObj;
		logger.debug("{}: Starting XMPPAdministrationSession.", rootUI);

		Object serverObj = properties.get("coreServer");
		if (!(serverObj instanceof CoreServerInstance))
			throw new IllegalArgumentException("No CoreServerInstance provided.");
		this.coreServerInstance = (CoreServerInstance) serverObj;

		// shutdown must build this exact key from the same prefix and server id, or the listener
		// stays registered.
		rootUI.getModule(CommunicationModule.class)
				.addModelListener("com.evleren.panel.server.core.config.model-"
						+ coreServerInstance.getId(), this);
	}

	public void shutdown() {
		rootUI.getModule(CommunicationModule.class).removeModelListener(
				"com.evleren.panel.server.core.config.model-"
						+ coreServerInstance.getId(), this);
	}

	public AdministrationRootUI getRootUI() {
		return rootUI;
	}

	/**
	 * Returns null before an XMPP model has arrived and after its model or the collection has been
	 * withdrawn.
	 */
	public XMPPConfigurationModel getXMPPConfigurationModel() {
		return this.xmppConfigurationModel;
	}

	/**
	 * This works as a two-stage subscription: the collection arrives first through the
	 * communication module, and registering on it for XMPPConfigurationModel is what later
	 * delivers the XMPP model to this same method.
	 */
	public void modelAvailable(String modelId, Model model) {
		if (model instanceof ConfigurationModelCollection) {
			logger.debug("Registered CoreServerConfigurationModels");
			configurationModels = (ConfigurationModelCollection) model;
			configurationModels.addModelListener(
					XMPPConfigurationModel.class, this);
		} else if (model instanceof XMPPConfigurationModel) {
			logger.debug("Registered XMPPConfigurationModel");
			xmppConfigurationModel = (XMPPConfigurationModel) model;
		} else {
			logger.warn("Model registered of unknown type: {}", model);
		}
	}

	/**
	 * Withdrawing the collection also clears the XMPP model and removes this listener from the
	 * collection, so no stale XMPP model stays reachable.
	 */
	public void modelUnavailable(String modelId, Model model) {
		if (model instanceof ConfigurationModelCollection) {
			logger.debug("Unregistered CoreServerConfigurationModels");
			configurationModels.removeModelListener(
					XMPPConfigurationModel.class, this);
			configurationModels = null;
			xmppConfigurationModel = null;
		} else if (model instanceof XMPPConfigurationModel) {
			logger.debug("UnRegistered XMPPConfigurationModel");
			xmppConfigurationModel = null;
		} else {
			logger.warn("Model unregistered of unknown type: {}", model);
		}
	}
}
