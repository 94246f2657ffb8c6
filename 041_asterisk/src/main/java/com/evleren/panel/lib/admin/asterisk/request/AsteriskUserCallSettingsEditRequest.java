/*
 * Pairs a user configuration id with the call settings for that user; both values have setters, so
 * they can be filled in after construction.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserCallSettingsConfig;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskUserCallSettingsEditRequest extends Request {

    private static final long serialVersionUID = 1L;

    /**
     * Identifies the user by an id string rather than by a UserConfiguration object, unlike the
     * association requests.
     */
    private String userConfigurationId;
    private AsteriskUserCallSettingsConfig callSettings;

    public AsteriskUserCallSettingsEditRequest() {
    }

    /**
     * Calls setUpdate(true); an instance built with the no-argument constructor and then filled
     * through setters never gets this call, so callers that need the flag must use this
     * constructor.
     */
    public AsteriskUserCallSettingsEditRequest(String userConfigurationId, AsteriskUserCallSettingsConfig callSettings) {
        this.userConfigurationId = userConfigurationId;
        this.callSettings = callSettings;
        setUpdate(true);
    }

    public String getUserConfigurationId() {
        return userConfigurationId;
    }

    public void setUserConfigurationId(String userConfigurationId) {
        this.userConfigurationId = userConfigurationId;
    }


    public AsteriskUserCallSettingsConfig getCallSettings() {
        return callSettings;
    }

    public void setCallSettings(AsteriskUserCallSettingsConfig callSettings) {
        this.callSettings = callSettings;
    }
}
