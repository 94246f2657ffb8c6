package com.evleren.panel.server.core.model;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.core.model.CoreServerModel;

/**
 * Interface for serving up MTL models for the core server subsystem.
 */
public interface CoreServerModelService {
    
    /**
     * Gets the top level "CoreServerModel".
     *
     * @return the CoreServerModel
     */
    CoreServerModel getCoreServerModel();

    /**
     * Add a core server sub model.
     * @param model the model.
     */
    void addCoreModel(Model model);

    /**
     * Remove a core server sub model.
     * @param model the model.
     */
    void removeCoreModel(Model model);

    /**
     * Return the core server configuration model.
     * @return model.
     */
    CoreServerConfigurationModel getCoreServerConfigurationModel();
    
    /**
     * Add a configuration model.
     * @param configurationModel the model.
     */
    void addConfigurationModel(Model configurationModel);
    
    /**
     * Remove a configuration model.
     * @param configurationModel the model.
     */
    void removeConfigurationModel(Model configurationModel);

    /**
     * Return the core server license model.  The license model is sync'd from MTL.
     * @return the model.
     */
    CoreServerLicenseModel getCoreServerLicenseModel();

    /**
     * Tell the listener about the license model now, if there is one, and whenever it comes or goes.
     * @param listener the listener.
     */
    void loadLicenseModel(ModelClient.ModelListener listener);

    /**
     * Stop telling the listener about the license model; a present model is reported unavailable to it.
     * @param listener the listener.
     */
    void unloadLicenseModel(ModelClient.ModelListener listener);
}
