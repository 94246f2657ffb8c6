/*
 * Carries one recording agent configuration model for an edit request.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskRecordingAgentConfigModel;
import com.evleren.panel.lib.communication.request.Request;

public class EditAsteriskRecAgentConfigRequest extends Request {

    private AsteriskRecordingAgentConfigModel config;

    private static final long serialVersionUID = 1L;

    public EditAsteriskRecAgentConfigRequest() {
    }

    /**
     * Sets the update flag via setUpdate(true); a later setConfig swaps the model but does not
     * touch that flag, and the no-argument constructor never sets it.
     */
    public EditAsteriskRecAgentConfigRequest(AsteriskRecordingAgentConfigModel config) {
        this.config = config;
        setUpdate(true);
    }

    public AsteriskRecordingAgentConfigModel getConfig() {
        return config;
    }

    public void setConfig(AsteriskRecordingAgentConfigModel config) {
        this.config = config;
    }

}
