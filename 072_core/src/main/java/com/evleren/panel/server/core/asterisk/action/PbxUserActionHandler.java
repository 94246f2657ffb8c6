/*
 * Handles PBX user requests, of which only setting a user's default extension is acted on. The
 * handler checks the live extension, the requesting user and the "extensionSetDefault" permission.
 * It then maps both objects to their configuration counterparts, forwards a
 * DefaultExtensionSaveRequest to the Asterisk configuration manager and converts the reply it gets
 * back.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.UserExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.DefaultExtensionSaveRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.user.PbxUserRequest;
import com.evleren.panel.lib.pbx.user.SetUserDefaultExtensionRequest;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

public class PbxUserActionHandler {


    private final CoreServerConfigurationModel coreConfigModel;
    private final AsteriskConfigurationModel asteriskConfigModel;
    private final CoreServerModel coreServerModel;
    private final AsteriskDriver mainAsteriskDriver;

    public PbxUserActionHandler(AsteriskDriver mainAsteriskDriver) {
        this.mainAsteriskDriver = mainAsteriskDriver;
        this.coreConfigModel = mainAsteriskDriver.getAsteriskManager().getCoreServerConfigurationModel();
        // Both configuration models are captured at construction and reused for every request.
        this.asteriskConfigModel = mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel();
        this.coreServerModel = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
    }

    public Reply handle(PbxUserRequest request) {
        if (request instanceof SetUserDefaultExtensionRequest)
        {
            return handle((SetUserDefaultExtensionRequest)request);
        }

        // Other PbxUserRequest subtypes are not handled and get null.
        return null;
    }

    private Reply handle(SetUserDefaultExtensionRequest request)
    {
        Extension ext = mainAsteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().getExtensions().get("id", request.getExtensionId());
        if (ext == null)
        {
            // Lookup failures come back as a plain Reply carrying IllegalArgumentException, while
            // permission outcomes use PermissibleReply.
            return new Reply(new IllegalArgumentException("Invalid extension supplied."));
        }

        User user = coreServerModel.getUsers().get("id", request.getRequestingUserId());
        if (user == null)
        {
            return new Reply(new IllegalArgumentException("Invalid user supplied."));
        }

        if (!mainAsteriskDriver.getAsteriskManager().getPermissionEngineService().can(user, "extensionSetDefault"))
        {
            return new PermissibleReply(false);
        }

        // Live objects are paired with their configuration entries by configuration id: the user
        // through the core configuration model and the extension through the Asterisk
        // configuration model.
        UserConfiguration userConfig = coreConfigModel.getUsers().get("id", user.getConfigurationId());
        AsteriskExtensionConfiguration extConfig = asteriskConfigModel.getExtensions().get("id", ext.getConfigurationId());

        DefaultExtensionSaveRequest newRequest = new DefaultExtensionSaveRequest(new UserExtensionConfiguration(userConfig, extConfig));

        // Success or failure is judged only by whether the returned reply carries an exception.
        Reply reply = mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().handleRequest(newRequest);

        if (reply.getException() == null)
        {
            return new PermissibleReply(true);
        }

        // The configuration manager's exception is passed on unchanged inside a plain Reply rather
        // than a PermissibleReply.
        return new Reply(reply.getException());
    }
}
