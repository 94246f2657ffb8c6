/*
 * Turns create, edit and delete requests for extension groups into Asterisk configuration requests
 * and hands them to the Asterisk configuration manager, answering each with a PermissibleReply.
 * Every path first resolves the requesting user in the core server model. Creation is gated by the
 * permission service, while edit and delete are gated by membership in the editors of the group
 * already held in the PBX model. A shared translation step rebuilds an extension group as an
 * AsteriskExtensionGroupConfiguration by mapping each extension, user, viewer and editor to its
 * configuration object. ActionExceptions raised along the way are caught and returned inside the
 * reply rather than thrown.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupEditRequest;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.extensiongroup.ExtensionGroupCreateRequest;
import com.evleren.panel.lib.pbx.request.extensiongroup.ExtensionGroupDeleteRequest;
import com.evleren.panel.lib.pbx.request.extensiongroup.ExtensionGroupEditRequest;
import com.evleren.panel.lib.pbx.request.extensiongroup.ExtensionGroupRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

public class ExtensionGroupActionHandler {

    private final AsteriskDriver mainAsteriskDriver;
    private final CoreServerModel coreServerModel;
    private final CoreServerPermissionService permissionService;


    public ExtensionGroupActionHandler(AsteriskDriver mainAsteriskDriver) {
        this.mainAsteriskDriver = mainAsteriskDriver;
        // These are resolved once here, so the driver's manager and its services must already
        // exist when the handler is built; the PBX model, by contrast, is fetched anew on every
        // call through getPbxModel.
        this.coreServerModel = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
        this.permissionService = mainAsteriskDriver.getAsteriskManager().getPermissionEngineService();
    }

    private PBXModel getPbxModel() {
        return mainAsteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
    }

    public Reply handle(ExtensionGroupRequest request) {
            if (request instanceof ExtensionGroupCreateRequest) {
                return handle((ExtensionGroupCreateRequest) request);
            } else if (request instanceof ExtensionGroupEditRequest) {
                return handle((ExtensionGroupEditRequest) request);
            } else if (request instanceof ExtensionGroupDeleteRequest) {
                return handle((ExtensionGroupDeleteRequest) request);
            }
        // Any other ExtensionGroupRequest subtype gets null, so callers must cope with having no
        // reply.
        return null;
    }

    public Reply handle(ExtensionGroupCreateRequest request) {
        try {
            // The requesting user id is matched against the "id" key of the live users; an unknown
            // id ends the request with an error reply before any permission check.
            User localUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
            if (localUser == null)
                return new PermissibleReply(new ActionException("Failed to locate user"));
            // A refused "createExtensionGroup" permission yields a plain false reply with no
            // exception, which is distinct from the error replies above.
            if (!permissionService.can(localUser, "createExtensionGroup"))
                return new PermissibleReply(false);
            // Translation throws ActionException as soon as one member has no configuration; the
            // catch below turns that into an error reply and nothing is sent to the configuration
            // manager.
            AsteriskExtensionGroupConfiguration config = translateExtenGroupToAsterskExtenGroupConfig(request.getExtensionGroup());
            AsteriskExtensionGroupCreateRequest proxyRequest = new AsteriskExtensionGroupCreateRequest(config);
            mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().handle(proxyRequest);
        } catch (ActionException e) {
            return new PermissibleReply(e);
        }
        // Reached only when every step above finished without an ActionException.
        return new PermissibleReply(true);
    }

    public Reply handle(ExtensionGroupEditRequest request) {
        try {
            User localUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
            // Thrown rather than returned, but the catch below wraps it, so the caller sees the
            // same reply shape as in create.
            if (localUser == null)
                throw new ActionException("Failed to locate user");
            AsteriskExtensionGroupConfiguration config = translateExtenGroupToAsterskExtenGroupConfig(request.getExtensionGroup());
            AsteriskExtensionGroupEditRequest proxyRequest = new AsteriskExtensionGroupEditRequest(config);
            // The stored group is found by the configuration id of the submitted group, and its
            // editors are what get checked. Editors added in the request itself therefore grant no
            // right to make this edit.
            ExtensionGroup localExtensionGroup = getPbxModel().getExtensionGroups().get("configurationId", config.getId());
            if (localExtensionGroup == null) {
                throw new ActionException("Failed to locate the pbx extension group for configuration id " + config.getId());
            }
            // No permission-service check is made here; editor membership alone decides, and it
            // relies on how User compares in contains.
            if (!localExtensionGroup.getEditors().contains(localUser))
                return new PermissibleReply(false);
            mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().handle(proxyRequest);
        } catch (ActionException e) {
            return new PermissibleReply(e);
        }
        return new PermissibleReply(true);
    }

    public Reply handle(ExtensionGroupDeleteRequest request) {
        try {
            User localUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
            if (localUser == null)
                return new PermissibleReply(new ActionException("Failed to locate user"));

            // A delete request carries only the group id, so the configuration to delete is
            // rebuilt from the live group rather than taken from the request.
            ExtensionGroup liveGroup = getPbxModel().getExtensionGroups().get("id", request.getExtensionGroupId());
            if (liveGroup == null) {
                return new PermissibleReply(new ActionException("Could not find extension group."));
            }
            AsteriskExtensionGroupConfiguration config = translateExtenGroupToAsterskExtenGroupConfig(liveGroup);
            AsteriskExtensionGroupDeleteRequest proxyRequest = new AsteriskExtensionGroupDeleteRequest(config);
            // The translated config takes its id from liveGroup.getConfigurationId(), so this
            // second lookup yields the group whose editors gate the deletion.
            ExtensionGroup localExtensionGroup = getPbxModel().getExtensionGroups().get("configurationId", config.getId());
            if (localExtensionGroup == null) {
                return new PermissibleReply(new ActionException("Failed to locate the pbx extension group for configuration id " + config.getId()));
            }
            if (!localExtensionGroup.getEditors().contains(localUser))
                return new PermissibleReply(false);
            mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().handle(proxyRequest);
        } catch (ActionException e) {
            return new PermissibleReply(e);
        }
        return new PermissibleReply(true);
    }

    /**
     * Copies the group's configuration id, display name and public flag. It then resolves each
     * extension in the Asterisk configuration model by the extension's configuration id, and each
     * user, viewer and editor in the core server configuration model by the user's configuration
     * id. For example, a group with two extensions and one editor whose configuration is missing
     * throws on that editor, and no partial config is returned.
     */
    private AsteriskExtensionGroupConfiguration translateExtenGroupToAsterskExtenGroupConfig(ExtensionGroup
                                                                                                     group) throws ActionException {
        AsteriskExtensionGroupConfiguration config = new
                AsteriskExtensionGroupConfiguration(group.getConfigurationId(), group.getDisplayName());
        config.setPublicGroup(group.isPublicGroup());
        for (Extension ext : group.getExtensions()) {
            AsteriskExtensionConfiguration extenConfig = mainAsteriskDriver.
                    getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel()
                    .getExtensions().get("id", ext.getConfigurationId());
            if (extenConfig == null) {
                throw new ActionException("Failed to locate asterisk extension configuration for " +
                        "extension with configuration id:" + ext.getConfigurationId());
            }
            config.addExtension(extenConfig);
        }
        for (User user : group.getUsers()) {
            UserConfiguration userConfig = mainAsteriskDriver.
                    getAsteriskManager().getCoreServerConfigurationModel().getUsers().get("id", user.getConfigurationId());
            if (userConfig == null)
                throw new ActionException("No configuration user exists for live user: " + user.getConfigurationId());
            config.addUser(userConfig);
        }
        for (User user : group.getViewers()) {
            UserConfiguration userConfig = mainAsteriskDriver.
                    getAsteriskManager().getCoreServerConfigurationModel().getUsers().get("id", user.getConfigurationId());
            if (userConfig == null)
                throw new ActionException("No configuration user exists for live user: " + user.getConfigurationId());
            config.addViewer(userConfig);
        }
        for (User user : group.getEditors()) {
            UserConfiguration userConfig = mainAsteriskDriver.
                    getAsteriskManager().getCoreServerConfigurationModel().getUsers().get("id", user.getConfigurationId());
            if (userConfig == null)
                throw new ActionException("No configuration user exists for live user: " + user.getConfigurationId());
            config.addEditor(userConfig);
        }
        return config;
    }
}
