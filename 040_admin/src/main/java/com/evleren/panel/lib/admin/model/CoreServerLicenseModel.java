/*
 * Holds a single LicenseInfo and reports replacements of it through the inherited property change
 * support under the name "licenseInfo", so listeners see the new license when it is set.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.Model;

import java.beans.PropertyChangeSupport;

public class CoreServerLicenseModel extends Model {
    private LicenseInfo licenseInfo;

    private static final long serialVersionUID = 1L;

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(LicenseInfo licenseInfo) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        LicenseInfo oldValue = this.licenseInfo;
        this.licenseInfo = licenseInfo;
        pcs.firePropertyChange("licenseInfo", oldValue, licenseInfo);
    }
}
