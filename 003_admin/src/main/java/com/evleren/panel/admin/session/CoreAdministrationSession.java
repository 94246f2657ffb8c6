/*
 * Follows the configuration model and the live model of one core server through a ModelClient and
 * hands them to callers. startup reads the root UI and core server from its properties and
 * subscribes to two model keys, and the model client then reports collections and single models
 * through modelAvailable and modelUnavailable. Each single model is stored together with a
 * waitable flag, and the getters wait on that flag before returning the model. setModelClient must
 * run before startup, and shutdown unsubscribes with the same keys.
 */
package com.evleren.panel.admin.session;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.CoreServerModelCollection;
import com.evleren.panel.lib.util.WaitableBoolean;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreAdministrationSession implements AdministrationSession, ModelClient.ModelListener {

    private static final Logger logger = LoggerFactory
            .getLogger(CoreAdministrationSession.class);

    public static final String SESSION_NAME = "com.evleren.panel.admin.session.CoreAdministrationSession";

    private ModelClient modelClient;
    private AdministrationRootUI rootUI;
    private CoreServerInstance coreServer;

    private ConfigurationModelCollection configurationModels;
    private CoreServerConfigurationModel coreModel;
    /**
     * True while coreModel holds a delivered configuration model, raised by modelAvailable and
     * cleared by modelUnavailable.
     */
    private final WaitableBoolean coreModelAvailable = new WaitableBoolean();

    private CoreServerModelCollection liveModels;
    private CoreServerModel liveModel;
    /**
     * Plays the same role for liveModel as coreModelAvailable plays for coreModel.
     */
    private final WaitableBoolean liveModelAvailable = new WaitableBoolean();

    /**
     * @param modelClient the modelClient to set
     */
    public void setModelClient(ModelClient modelClient) {
        this.modelClient = modelClient;
    }

    // ------------------- Operations
    public void startup(Map<String, Object> properties) {
        logger.debug("Starting CoreAdministrationSession.");
        final Object rootUI = properties.get(AdministrationSession.PROPERTY_ROOT_UI);
        if ((rootUI instanceof AdministrationRootUI) == false) {
            // A missing or wrongly typed property is rejected before any subscription is made.
            throw new IllegalArgumentException("No AdministratorRootUI provided.");
        }
        this.rootUI = (AdministrationRootUI) rootUI;
        final Object coreServer = properties.get(AdministrationSession.PROPERTY_CORE_SERVER);
        if ((coreServer instanceof CoreServerInstance) == false) {
            throw new IllegalArgumentException("No CoreServerInstance provided.");
        }
        this.coreServer = (CoreServerInstance) coreServer;

        // Keys are formed from the core server id: an id of 7 gives
        // com.evleren.panel.server.core.config.model-7 for configuration and
        // com.evleren.panel.server.core.model-7 for live data.
        this.modelClient.addModelListener("com.evleren.panel.server.core.config.model-"
                + this.coreServer.getId(), this);
        this.modelClient.addModelListener("com.evleren.panel.server.core.model-"
                + this.coreServer.getId(), this);
    }

    public void shutdown() {
        // Relies on the coreServer set by startup, so these keys match the ones subscribed there.
        this.modelClient.removeModelListener("com.evleren.panel.server.core.config.model-"
                + this.coreServer.getId(), this);
        this.modelClient.removeModelListener("com.evleren.panel.server.core.model-"
                + this.coreServer.getId(), this);
    }

    // ------------------- Models
    public CoreServerInstance getCoreServer() {
        return this.coreServer;
    }

    public CoreServerConfigurationModel getConfigModel() {
        try {
            // Waits on the flag with an argument of 100, and only an interruption leads to the
            // null return below; when the wait returns, the current coreModel is returned, which
            // is still null if none has been delivered or it was withdrawn.
            this.coreModelAvailable.waitUntilTrue(100L);
        } catch (InterruptedException e) {
            logger.error(
                    "Timeout waiting for configuration model to become available, returning null.",
                    e);
            return null;
        }
        return this.coreModel;
    }

    public CoreServerModel getLiveModel() {
        try {
            // Same bounded wait for the live model, and liveModel stays null until a
            // CoreServerModel has been delivered.
            this.liveModelAvailable.waitUntilTrue(100L);
        } catch (InterruptedException e) {
            logger.error("Timeout waiting for live model to become available, returning null.", e);
            return null;
        }
        return this.liveModel;
    }

    // ------------------- Getters
    @Override
    public AdministrationRootUI getRootUI() {
        return this.rootUI;
    }

    // ------------------- ModelListener
    @Override
    public void modelAvailable(String key, Model model) {
        if (model instanceof ConfigurationModelCollection) {
            logger.debug("Registered CoreServerConfigurationModels.");
            this.configurationModels = (ConfigurationModelCollection) model;
            // A collection arrives first, and registering for CoreServerConfigurationModel on it
            // lets single configuration models reach this same listener, where the next branch
            // handles them.
            this.configurationModels.addModelListener(CoreServerConfigurationModel.class, this);
        } else if (model instanceof CoreServerConfigurationModel) {
            logger.debug("Registered CoreServerConfigurationModel.");
            this.coreModel = (CoreServerConfigurationModel) model;
            // The model is stored before the flag is raised, so a waiting getter is not released
            // ahead of the model.
            this.coreModelAvailable.setValue(true);
        } else if (model instanceof CoreServerModelCollection) {
            logger.debug("Registered CoreServerModels.");
            this.liveModels = (CoreServerModelCollection) model;
            this.liveModels.addModelListener(CoreServerModel.class, this);
        } else if (model instanceof CoreServerModel) {
            logger.debug("Registered CoreServerModel.");
            this.liveModel = (CoreServerModel) model;
            this.liveModelAvailable.setValue(true);
        }
    }

    @Override
    public void modelUnavailable(String key, Model model) {
        if (model instanceof ConfigurationModelCollection) {
            logger.debug("Unegistered CoreServerConfigurationModels.");
            this.configurationModels.removeModelListener(CoreServerConfigurationModel.class, this);
            this.configurationModels = null;
            // Losing the collection also withdraws its single model: the flag is cleared and
            // coreModel nulled so getConfigModel stops returning it.
            this.coreModelAvailable.setValue(false);
            this.coreModel = null;
        } else if (model instanceof CoreServerConfigurationModel) {
            logger.debug("Unregistered CoreServerConfigurationModel.");
            this.coreModelAvailable.setValue(false);
            this.coreModel = null;
        } else if (model instanceof CoreServerModelCollection) {
            logger.debug("Unregistered CoreServerModels.");
            this.liveModels = (CoreServerModelCollection) model;
            // Detaches this session from the collection passed in.
            this.liveModels.removeModelListener(CoreServerModel.class, this);
        } else if (model instanceof CoreServerModel) {
            logger.debug("Unregistered CoreServerModel.");
            // Clearing the flag and liveModel makes getLiveModel return null until a new live
            // model is delivered.
            this.liveModelAvailable.setValue(false);
            this.liveModel = null;
        }
    }

}
