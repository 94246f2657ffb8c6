/*
 * Per-UI session that tracks the chat configuration model of one core server as it appears and
 * goes away. startup takes the root UI and the core server from the property map, then subscribes
 * to the communication module under a model id built from a fixed prefix plus the server id;
 * shutdown removes that same subscription, so it depends on startup having set both fields. When
 * the configuration model collection arrives, the session registers on it for the chat model, and
 * that chat model is what getChatConfigurationModel returns: null until it arrives and null again
 * once either model is withdrawn.
 */
package com.evleren.panel.admin.chat.session;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.session.AdministrationSession;
import com.evleren.panel.lib.admin.chat.model.ChatConfigurationModel;
import com.evleren.panel.lib.admin.chat.service.ChatConfigurationModelService;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatAdministrationSession implements 
        AdministrationSession, ChatConfigurationModelService, ModelClient.ModelListener {
    
    public static final String SESSION_NAME = ChatAdministrationSession.class.getName();
    
    private static final Logger logger = 
            LoggerFactory.getLogger(ChatAdministrationSession.class);
    
    private CoreServerInstance coreServerInstance;
    
    private AdministrationRootUI rootUI;
    
    private ConfigurationModelCollection configurationModels;
    
    private ChatConfigurationModel chatConfigurationModel;
    
    @Override
    public void startup(Map<String, Object> properties) throws Exception {
        Object rootUI = properties.get("rootUI");
        
        // instanceof is also false for null, so a missing "rootUI" key fails here just as a wrong
        // type does.
        if(!(rootUI instanceof AdministrationRootUI)) {
            throw new IllegalArgumentException("No AdministratorApplication provided.");
        }
        
        this.rootUI = (AdministrationRootUI) rootUI;
        
        logger.debug("{}: Starting ChatAdministrationSession.", this.rootUI);
        
        Object coreServer = properties.get("coreServer");
        
        // Same check for the core server, whose id keys the model subscription below.
        if(!(coreServer instanceof CoreServerInstance)) {
            throw new IllegalArgumentException("No CoreServerInstance provided.");
        }
        
        this.coreServerInstance = (CoreServerInstance)coreServer;
        
        // The listener id must be built exactly as in shutdown, or removeModelListener there would
        // not match this registration.
        this.rootUI.getModule(CommunicationModule.class).addModelListener(
                "com.evleren.panel.server.core.config.model" + "-" +
                        this.coreServerInstance.getId(), this);
    }
    
    @Override
    public void shutdown() {
        this.rootUI.getModule(CommunicationModule.class).removeModelListener(
                "com.evleren.panel.server.core.config.model" + "-" + 
                        this.coreServerInstance.getId(), this);
    }
    
    public AdministrationRootUI getRootUI() {
        return this.rootUI;
    }
    
    @Override
    public ChatConfigurationModel getChatConfigurationModel() {
        return this.chatConfigurationModel;
    }

    @Override
    public void modelAvailable(String modelId, Model model) {
        // Discovery happens in two stages: the collection arrives first, this session registers on
        // it for ChatConfigurationModel, and that model later comes back through this same
        // callback in the second branch.
        if(model instanceof ConfigurationModelCollection) {
            logger.debug("Registered CoreServerConfigurationModels");
            
            this.configurationModels = (ConfigurationModelCollection) model;
            this.configurationModels.addModelListener(ChatConfigurationModel.class, this);
            
        } else if(model instanceof ChatConfigurationModel) {
            logger.debug("Registered ChatConfigurationModel");
            this.chatConfigurationModel = (ChatConfigurationModel) model;
        } else {
            logger.warn("Model registered of unknown type: {}", model);
        }
    }

    @Override
    public void modelUnavailable(String modelId, Model model) {
        // Withdrawing the collection also clears the chat model, because the chat model was
        // obtained through the listener registered on that collection.
        if(model instanceof ConfigurationModelCollection) {
            logger.debug("Unregistered CoreServerConfigurationModels");
            
            this.configurationModels.removeModelListener(ChatConfigurationModel.class, this);
            this.configurationModels = null;
            this.chatConfigurationModel = null;
            
        } else if(model instanceof ChatConfigurationModel) {
            logger.debug("UnRegistered ChatConfigurationModel");
            this.chatConfigurationModel = null;
        } else {
            logger.warn("Model unregistered of unknown type: {}", model);
        }
    }

}
