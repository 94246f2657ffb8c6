package com.evleren.panel.server.core.pbx.model;

import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.service.model.CoreServerPbxModelService;
import com.evleren.panel.server.core.model.CoreServerModelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one PBXModel, created and registered with the core model service on startup and
 * unregistered on shutdown.
 */
public class CoreServerPbxModelProvider implements CoreServerPbxModelService {
    
    // the logger
	private static final Logger logger = LoggerFactory.getLogger(CoreServerPbxModelProvider.class);
    
	// the reference to the core server model service
	private CoreServerModelService coreServerModelService;
	
	// the core server pbx model
	private PBXModel pbxModel;
	
    /**
     * binds the core server model service
     * 
     * @param coreServerModelService
     */
    public void bindCoreServerModelService(CoreServerModelService coreServerModelService) {
    	this.coreServerModelService = coreServerModelService;
    }
    
    /**
     * activating the core server pbx model provider
     */
    public void startup() {
    	// bindCoreServerModelService must run first, or the addCoreModel call below throws a
    	// NullPointerException.
    	logger.debug("Starting up.");
    	
    	// create the pbx model object
    	this.pbxModel = new PBXModel();
    	
    	logger.debug("Adding pbx model to core model service.");
    	
    	// add the pbx model to the core model service
    	coreServerModelService.addCoreModel(this.pbxModel);
    }
    
    /**
     * deactivating the core server pbx model provider
     */
    public void shutdown() {
    	// Removes the instance added at startup; if startup never ran, null is passed.
    	logger.debug("Shutting down.");

    	// remove the pbx model from the core model service
    	this.coreServerModelService.removeCoreModel(this.pbxModel);
    }
    
    /** 
     * returns the pbx model on the core server side
     * 
     */
    public PBXModel getCoreServerPbxModel() {
    	// Null until startup runs; each startup replaces the instance.
    	return this.pbxModel;
    }
}
