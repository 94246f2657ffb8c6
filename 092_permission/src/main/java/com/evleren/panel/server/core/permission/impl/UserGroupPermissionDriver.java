/*
 * Keeps one user group's permissions in the live core model in step with its configuration entry.
 * At startup it reads the group's saved Permission elements from the engine's shared XML document
 * and adds them to the configuration. A listener on the configuration's permission collection
 * turns each add into a LivePermissionDefinition in the core model. Every other change removes the
 * matching definition. At shutdown the configuration's permissions are removed while the listener
 * is still attached, and only then is the listener detached.
 */
package com.evleren.panel.server.core.permission.impl;

import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.LivePermissionDefinition;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.BaseUserGroupDriver;

import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupPermissionDriver extends BaseUserGroupDriver implements CollectionChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(UserGroupPermissionDriver.class);

    private CoreServerModelService modelService;

    private PermissionEngine engine;

    public void setCoreServerModelService(CoreServerModelService service) {
        modelService = service;
    }

    public void setPermissionEngine(PermissionEngine engine) {
        this.engine = engine;
    }

    @Override
    public void startup(ComponentContext context) {
        logger.debug("Starting up!");

        super.startup(context);

        // configure the local group permissions
        config.addCollectionChangeListener("permission", this);
        // Depends on the engine having started, since that is where its shared document is loaded.
        Nodes nodes = engine.getXmlConfiguration().query(
                "/Configuration/UserGroups/UserGroup[@id='" + config.getId() + "']");

        // if there's a node, they have defined custom group permissions
        if (nodes.size() > 0) {
            Element userGroupElem = (Element) nodes.get(0);
            Elements userGroupPermissions = userGroupElem.getChildElements("Permission");

            for (int i = 0; i < userGroupPermissions.size(); i++) {
                Element elem = userGroupPermissions.get(i);
                config.addPermission(PermissionEngine.buildPermission(elem));
            }
        }
    }

    @Override
    public void shutdown(ComponentContext context) {
        logger.debug("Shutting down!");

        // remove all group permissions
        for (PermissionConfig permission : config.getPermissions())
            config.removePermission(permission);

        config.removeCollectionChangeListener("permission", this);

        super.shutdown(context);
    }

    public void collectionChange(CollectionChangeEvent event) {
        logger.debug("CollectionChangeEvent: {}", event);

        // Values that are not a PermissionConfig are ignored, and any event type other than ADD is
        // handled as a removal.
        if (event.getValue() instanceof PermissionConfig) {
            PermissionConfig permission = (PermissionConfig) event.getValue();

            if (event.getType() == CollectionChangeEvent.Type.ADD)
                addPermission(permission);
            else
                // should be remove
                removePermission(permission);
        }
    }

    private void addPermission(PermissionConfig permission) {
        logger.debug("Adding permission to user group: {}, permission={}", live, permission);
        // The definition uses the group's id as its subject and carries the permission's key,
        // allowed value and exceptions.
        LivePermissionDefinition perm = new LivePermissionDefinition(config.getId(), permission.getKey(), permission.isAllowed(),
                permission.getExceptions());
        modelService.getCoreServerModel().addPermission(perm);
    }

    private void removePermission(PermissionConfig permission) {
        IndexedCollection<LivePermissionDefinition> definitions = modelService.getCoreServerModel().getPermissions()
                .filter("subjectId", config.getId()).filter("key", permission.getKey());
        if (definitions.size() > 0) {
            logger.debug("Removing permission from user group: {}, permission={}", live, permission);

            // there should only be one
            modelService.getCoreServerModel().removePermission(definitions.iterator().next());
        }
    }
}
