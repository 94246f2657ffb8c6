/*
 * Carries one PBX server configuration for a disable operation; the configuration can be replaced
 * through the setter after construction.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class DisablePBXRequest extends Request{
        private AsteriskPbxServerConfiguration asteriskPbxServerConfiguration;
    private static final long serialVersionUID = 1L;
    
    /**
     * Leaves the configuration null until setAsteriskPbxServerConfiguration is called.
     */
    public DisablePBXRequest() {
    }

    /**
     * Only stores the configuration: unlike the edit requests in this package, this constructor
     * does not call setUpdate.
     */
    public DisablePBXRequest(AsteriskPbxServerConfiguration asteriskPbxServerConfiguration) {
        this.asteriskPbxServerConfiguration = asteriskPbxServerConfiguration;
    }

    public AsteriskPbxServerConfiguration getAsteriskPbxServerConfiguration() {
        return asteriskPbxServerConfiguration;
    }

    public void setAsteriskPbxServerConfiguration(AsteriskPbxServerConfiguration asteriskPbxServerConfiguration) {
        this.asteriskPbxServerConfiguration = asteriskPbxServerConfiguration;
    }

}
