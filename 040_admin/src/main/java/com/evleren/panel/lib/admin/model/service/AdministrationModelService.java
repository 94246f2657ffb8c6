package com.evleren.panel.lib.admin.model.service;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;

/**
 * A service to retrieve Admin-specific models.
 */
public interface AdministrationModelService
{
    /**
     * Return a core configuration model.
     *
     * @return a core configuration model
     */
    public CoreServerConfigurationModel getCoreModel();

    /**
     * Return a current core license model.
     *
     * @return a core license model
     */
    public CoreServerLicenseModel getCoreLicenseModel();
}
