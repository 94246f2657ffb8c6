/*
 * Lets components register and unregister listeners, which are told through licenseModified when
 * license information changes.
 */
package com.evleren.panel.server.core.model.service;

import com.evleren.panel.lib.admin.model.LicenseInfo;

public interface CoreServerLicenseService {

    public void addLicenseListener(LicenseListener licenseModelLoader);
    
    public void removeLicenseListener(LicenseListener licenseModelLoader);
    
    static public interface LicenseListener {
        void licenseModified(LicenseInfo li);
    }
}
