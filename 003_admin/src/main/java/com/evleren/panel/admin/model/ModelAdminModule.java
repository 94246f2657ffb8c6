package com.evleren.panel.admin.model;

import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;

/**
 * The model administration module is responsible for loading and
 * communicating with models. It is notified when a model has been
 * loaded or unloaded.
 */
public interface ModelAdminModule extends AdministrationModule {

    /** OSGi component factory name. */
    String FACTORY_NAME = "com.evleren.panel.admin.factory.admin_module.core_server.model.core";

    /** @return the model collection. */
    ConfigurationModelCollection getModels();

    /** @return the core server configuration model. */
    CoreServerConfigurationModel getCoreModel();

    /** @param listener Listener for when the model collection is loaded. */
    void loadCollection(ModelClient.ModelListener listener);

    /** @param listener A load listener. */
    void unloadCollection(ModelClient.ModelListener listener);

    /** Adds a listener for when a model becomes available.
     * @param modelKey The model key.
     * @param listener The model listener.
     */
    void addModelListener(Class<? extends Model> modelKey, ModelClient.ModelListener listener);

    /** Removes a listener added previously using
     * {@link #addModelListener(Class, ModelClient.ModelListener)}.
     * @param modelKey The model key.
     * @param listener The model listener.
     */
    void removeModelListener(Class<? extends Model> modelKey, ModelClient.ModelListener listener);

}
