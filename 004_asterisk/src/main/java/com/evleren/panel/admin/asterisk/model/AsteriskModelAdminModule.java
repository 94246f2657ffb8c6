package com.evleren.panel.admin.asterisk.model;

import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;

/**
 * Provides Asterisk configuration model to the admin module clients.
 */
public interface AsteriskModelAdminModule extends AdministrationModule {

    /**
     * Returned by getFactoryName in the implementation. Each loadAsteriskModel call should be
     * paired with unloadAsteriskModel for the same listener.
     */
    String FACTORY_NAME = "com.evleren.panel.admin.factory.admin_module.core_server.asterisk.model";

    /**
     * Helper method allowing to access the Asterisk configuration model.
     *
     * @param listener listener to be notified about model changes.
     */
    void loadAsteriskModel(ModelClient.ModelListener listener);

    /**
     * Helper method which removes listener registered by calling {@link AsteriskModelAdminModule#loadAsteriskModel(ModelClient.ModelListener)}
     *
     * @param listener to unregister.
     */
    void unloadAsteriskModel(ModelClient.ModelListener listener);

}
