/*
 * Carries a voicemail agent configuration model for an edit; it matches the recording agent config
 * request field for field.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskVoicemailAgentConfigModel;
import com.evleren.panel.lib.communication.request.Request;

public class EditAsteriskVMAgentConfigRequest extends Request {

    private AsteriskVoicemailAgentConfigModel config;

    private static final long serialVersionUID = 1L;

    public EditAsteriskVMAgentConfigRequest() {
    }

    /**
     * setUpdate(true) runs only here; a config supplied later through setConfig on a no-argument
     * instance leaves the flag as Request's default.
     */
    public EditAsteriskVMAgentConfigRequest(AsteriskVoicemailAgentConfigModel config) {
        this.config = config;
        setUpdate(true);
    }

    public AsteriskVoicemailAgentConfigModel getConfig() {
        return config;
    }

    public void setConfig(AsteriskVoicemailAgentConfigModel config) {
        this.config = config;
    }

}
