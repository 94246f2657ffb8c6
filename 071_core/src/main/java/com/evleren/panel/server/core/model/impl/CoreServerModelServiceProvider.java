/*
 * Builds and publishes this core server's live and configuration model collections over MTL, and
 * tracks a license model that appears on MTL under a per-server key. The bind methods must have
 * stored the communication service and model server before startup, which uses both. startup reads
 * the server id, fills both models with the same eleven status descriptors, listens for the
 * license key and publishes the two collections. The registration callbacks keep licenseModel, its
 * availability flag and every registered license listener in step, while loadLicenseModel and
 * unloadLicenseModel add or remove listeners with an immediate callback when a model is present.
 */
package com.evleren.panel.server.core.model.impl;

import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.UserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.ModelServer;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.service.CommunicationService;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.CoreServerModelCollection;
import com.evleren.panel.lib.core.model.UserStatusTypeDescriptor;
import com.evleren.panel.lib.util.WaitableBoolean;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to various MTL models in the core server
 */
public class CoreServerModelServiceProvider implements CoreServerModelService, IModelListener
{
    private static final Logger logger = LoggerFactory.getLogger(CoreServerModelServiceProvider.class);

    /**
     * Set in startup; it is the suffix of both published keys and of the license key.
     */
    private String coreServerId;
    
    /**
     * Null until bindCommunicationService runs; startup uses it to subscribe to the license key.
     */
    private CommunicationService comm;
    /**
     * Null until bindModelServer runs; it publishes in startup and unpublishes in shutdown.
     */
    private ModelServer modelServer;

    /**
     * Collection published under the core model key; addCoreModel and removeCoreModel change its
     * members.
     */
    private CoreServerModelCollection liveModels;
    /**
     * First member of liveModels and the object getCoreServerModel returns.
     */
    private CoreServerModel           liveModel;
    /**
     * Written only by the registration callbacks; null while no license model is registered.
     */
    private CoreServerLicenseModel    licenseModel;
    /**
     * Follows whether licenseModel is set, so getCoreServerLicenseModel can wait briefly for it.
     */
    private WaitableBoolean           licenseModelAvailable = new WaitableBoolean();
    /**
     * Copy-on-write, so the callbacks iterate a snapshot while listeners are added or removed.
     * Being a set, loading the same listener twice keeps one entry.
     */
    private final Set<ModelClient.ModelListener> licenseListeners = new CopyOnWriteArraySet<ModelClient.ModelListener>();
    private ConfigurationModelCollection configurationModels;
    private CoreServerConfigurationModel configurationModel;
    
    public void startup(ComponentContext context) throws Exception
    {
        logger.debug("Starting up");
       
        BundleContext bundleContext = context.getBundleContext();
        this.coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");

        if (coreServerId == null) {
            throw new IllegalArgumentException("No server id provided.");
        }
        
        // load the live state models.
        this.liveModels = new CoreServerModelCollection();
        // The live model is added to the collection before its descriptors are filled in.
        this.liveModel  = new CoreServerModel();
        this.liveModels.addModel(this.liveModel);
        // Each descriptor takes a name, a label key and a number. The numbers run from 0 to 10 in
        // the order they are added.
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("available",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_AvailableLabel",
                                                                           0));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("unavailable",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_UnAvailableLabel",
                                                                           1));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("away",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_awayLabel",
                                                                           2));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("xa",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_XALabel",
                                                                           3));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("dnd",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_DNDLabel",
                                                                           4));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("chat",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_ChatLabel",
                                                                           5));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("altblue",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_altBlueLabel",
                                                                           6));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("altgreen",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_altGreenLabel",
                                                                           7));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("altpink",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_altPinkLabel",
                                                                           8));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("altpurple",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_altPurpleLabel",
                                                                           9));
        liveModel.addUserStatusTypeDescriptor(new UserStatusTypeDescriptor("altred",
                                                                           "com_evleren_panel_admin_ui_status_UserFieldFactory_altRedLabel",
                                                                           10));
        
        
        // Mirrors the live model's eleven names, label keys and numbers entry for entry, so
        // editing one list means editing the other to keep them matched.
        this.configurationModels = new ConfigurationModelCollection();
        // Unlike the live model, the configuration model carries the server id.
        this.configurationModel  = new CoreServerConfigurationModel(coreServerId);
        this.configurationModels.addModel(this.configurationModel);
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("available",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_AvailableLabel",
                                                                                               0));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("unavailable",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_UnAvailableLabel",
                                                                                               1));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("away",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_awayLabel",
                                                                                               2));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("xa",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_XALabel",
                                                                                               3));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("dnd",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_DNDLabel",
                                                                                               4));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("chat",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_ChatLabel",
                                                                                               5));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("altblue",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_altBlueLabel",
                                                                                               6));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("altgreen",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_altGreenLabel",
                                                                                               7));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("altpink",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_altPinkLabel",
                                                                                               8));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("altpurple",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_altPurpleLabel",
                                                                                               9));
        configurationModel.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("altred",
                                                                                               "com_evleren_panel_admin_ui_status_UserFieldFactory_altRedLabel",
                                                                                               10));
        
        // The license listener is registered before either collection is published. For any
        // failure in these three steps, the exception is logged and rethrown.
        try {
            // watch for when the license model is registered on the MTL.
            comm.getModelTransportConnection().addModelListener(licenseKey(), this);
            // For server id "7" the keys are "com.evleren.panel.server.core.model-7" and
            // "com.evleren.panel.server.core.config.model-7".
            modelServer.publishModel("com.evleren.panel.server.core.model-" + coreServerId, liveModels);
            // The live collection is already published when this runs.
            modelServer.publishModel("com.evleren.panel.server.core.config.model-" + coreServerId, configurationModels);
        } catch (Exception e) {
            logger.error("Exception trying to load models from MTL:", e);
            // Rethrowing makes startup itself fail, rather than leaving a component that only
            // logged the error.
            throw e;
        }
    }

    /**
     * Withdraws the published models; the license listener is not touched here.
     */
    public void shutdown(ComponentContext context)
    {
        logger.debug("Shutting down");
        // The keys are rebuilt from coreServerId exactly as in startup, so each unpublish names
        // the same key and collection that were published.
        modelServer.unpublishModel("com.evleren.panel.server.core.model-" + coreServerId, liveModels);
        modelServer.unpublishModel("com.evleren.panel.server.core.config.model-" + coreServerId, configurationModels);
    }

    public void bindCommunicationService(CommunicationService service)
    {
        this.comm = service;
    }

    public void bindModelServer(ModelServer modelServer)
    {
        this.modelServer = modelServer;
    }

    public CoreServerModel getCoreServerModel()
    {
        // Null until startup has run.
        return liveModel;
    }

    public void addCoreModel(Model model)
    {
        // The model sits beside liveModel in the collection published under the core model key.
        liveModels.addModel(model);
    }

    public void removeCoreModel(Model model)
    {
        liveModels.removeModel(model);
    }
    
    public CoreServerLicenseModel getCoreServerLicenseModel()
    {
        // The flag is checked once and waited on with a bound of 100L. Whatever licenseModel holds
        // afterwards is returned, which may be null.
        if (licenseModelAvailable.isFalse()) {
            try {
                licenseModelAvailable.waitUntilTrue(100L);
            } catch (InterruptedException e) {
                // The interruption is only logged, and the method goes on to return the current
                // field.
                logger.warn("Timeout waiting for core server license model to become available.", e);
            }
        }
        return this.licenseModel;
    }

    public void modelRegistered(Model model)
    {
        // Callbacks for any other model type are ignored.
        if (model instanceof CoreServerLicenseModel) {
            logger.debug("CoreServerLicenseModel available for use.");
            // The field is set before the flag, so a caller woken by setValue(true) reads the new
            // model.
            licenseModel = (CoreServerLicenseModel)model;
            licenseModelAvailable.setValue(true);
            for (ModelClient.ModelListener listener : licenseListeners) {
                // Each listener receives the license key, not the model's own key.
                listener.modelAvailable(licenseKey(), model);
            }
        }
    }

    public void modelUnregistered(Model model)
    {
        if (model instanceof CoreServerLicenseModel) {
            logger.debug("CoreServerLicenseModel unavailable for use.");
            // This is the reverse of modelRegistered: the flag is cleared before the field.
            licenseModelAvailable.setValue(false);
            licenseModel = null;
            for (ModelClient.ModelListener listener : licenseListeners) {
                // Listeners get the model being removed, since the field is already null.
                listener.modelUnavailable(licenseKey(), model);
            }
        }
    }

    public CoreServerConfigurationModel getCoreServerConfigurationModel()
    {
        // Built in startup; null before it.
        return this.configurationModel;
    }

    public void addConfigurationModel(Model configurationModel)
    {
        configurationModels.addModel(configurationModel);
    }

    public void removeConfigurationModel(Model configurationModel)
    {
        configurationModels.removeModel(configurationModel);
    }

    public void loadLicenseModel(ModelClient.ModelListener listener)
    {
        // Adding before reading the field means a model that registers after this line still
        // reaches the listener through modelRegistered.
        licenseListeners.add(listener);
        // A local copy keeps the null check and the callback on one value, even if
        // modelUnregistered clears the field in between.
        CoreServerLicenseModel model = this.licenseModel;
        if (model != null) {
            listener.modelAvailable(licenseKey(), model);
        }
    }

    public void unloadLicenseModel(ModelClient.ModelListener listener)
    {
        CoreServerLicenseModel model = this.licenseModel;
        // The callback fires only when the listener was actually registered and a model is
        // present. For example, unloading a listener that was never loaded gives no callback.
        if (licenseListeners.remove(listener) && model != null) {
            listener.modelUnavailable(licenseKey(), model);
        }
    }

    private String licenseKey()
    {
        // For server id "7", this is "com.evleren.panel.server.model.license-7". The same key is
        // used for the MTL subscription and in every license callback.
        return "com.evleren.panel.server.model.license-" + coreServerId;
    }
}
