/*
 * Turns an edit-call-settings request into an Asterisk configuration edit. It finds the user,
 * converts the requested transfer type into the configuration's own enum, and passes a user call
 * settings edit request, keyed by the user's configuration id, to the Asterisk configuration
 * manager. Outcomes come back as a Reply rather than as a thrown exception.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserCallSettingsConfig;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserCallSettingsEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.settings.EditCallSettingsRequest;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

public class CallSettingsActionHandler {

    private final AsteriskDriver mainAsteriskDriver;

    private final CoreServerModel coreServerModel;

    /**
     * Constructor
     *
     * @param mainAsteriskDriver The parent Asterisk Driver
     */
    public CallSettingsActionHandler(AsteriskDriver mainAsteriskDriver) {
        this.mainAsteriskDriver = mainAsteriskDriver;
        // The core server model is fetched once here and reused by every handle call.
        this.coreServerModel = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
    }

    public Reply handle(EditCallSettingsRequest request) {

        // validate input (request)
        User user = coreServerModel.getUsers().get("id", request.getUserId());
        // A missing user yields a failed Reply rather than a thrown exception.
        if (user == null) return new Reply(new ActionException("Failed to locate user with id " + request.getUserId()));

        // Converts between the two transfer type enums by the string form of the request value, so
        // the two must share constant names; otherwise valueOf throws IllegalArgumentException,
        // which is not caught here.
        AsteriskUserCallSettingsConfig.TransferType transferType = AsteriskUserCallSettingsConfig.TransferType.valueOf(request.getUserCallSettings().getTransferType().toString());
        AsteriskUserCallSettingsConfig callSettingsConfig = new AsteriskUserCallSettingsConfig(transferType);

        AsteriskUserCallSettingsEditRequest asteriskRequest = new AsteriskUserCallSettingsEditRequest(user.getConfigurationId(), callSettingsConfig);
        Reply reply = mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().handleRequest(asteriskRequest);

        if (reply.getException() != null) {
            // Errors reported by the configuration manager are rewrapped as an ActionException
            // inside a new Reply; success returns an empty Reply.
            return new Reply(new ActionException(reply.getException()));
        } else {
            return new Reply();
        }
    }
}
