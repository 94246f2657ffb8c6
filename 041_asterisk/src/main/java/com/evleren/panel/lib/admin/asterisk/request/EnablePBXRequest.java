/*
 * Carries one PBX server configuration for an enable operation, the counterpart of
 * DisablePBXRequest with the same field, constructors and accessors.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class EnablePBXRequest extends Request {

    private AsteriskPbxServerConfiguration asteriskPbxServerConfiguration;

    private static final long serialVersionUID = 1L;

    public EnablePBXRequest() {
    }

    /**
     * Stores the configuration without calling setUpdate; the no-argument form leaves it null
     * until the setter is used.
     */
    public EnablePBXRequest(AsteriskPbxServerConfiguration asteriskPbxServerConfiguration) {
        this.asteriskPbxServerConfiguration = asteriskPbxServerConfiguration;
    }

    public AsteriskPbxServerConfiguration getAsteriskPbxServerConfiguration() {
        return asteriskPbxServerConfiguration;
    }

    public void setAsteriskPbxServerConfiguration(AsteriskPbxServerConfiguration asteriskPbxServerConfiguration) {
        this.asteriskPbxServerConfiguration = asteriskPbxServerConfiguration;
    }
}
