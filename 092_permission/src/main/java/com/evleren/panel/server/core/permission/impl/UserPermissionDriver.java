/*
 * Mirrors one user's saved permissions into the live core model. Startup reads the user's
 * Permission elements from the engine's shared XML document into its configuration. A listener on
 * the configuration's permission collection adds a LivePermissionDefinition for each add and
 * removes the matching one for any other change. It also registers the live user with the engine
 * as owner of its own permission target, and undoes that at shutdown. Shutdown detaches the
 * listener first and then removes each permission's live definition directly, leaving the
 * configuration entries in place.
 */
package com.evleren.panel.server.core.permission.impl;

import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.LivePermissionDefinition;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.BaseUserDriver;

import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A UserDriver for permissions.
 * 
 */
public class UserPermissionDriver extends BaseUserDriver implements CollectionChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(UserPermissionDriver.class);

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

        // configure the local user permissions
        config.addCollectionChangeListener("permission", this);
        // Depends on the engine having started, since that is where its shared document is loaded.
        Nodes nodes = engine.getXmlConfiguration().query("/Configuration/Users/User[@id='" + config.getId() + "']");

        // if there's a node, they have defined custom user permissions
        if (nodes.size() > 0) {
            Element userElem = (Element) nodes.get(0);
            Elements userPermissions = userElem.getChildElements("Permission");

            for (int i = 0; i < userPermissions.size(); i++) {
                Element elem = userPermissions.get(i);
                config.addPermission(PermissionEngine.buildPermission(elem));
            }
        }

        // register the user as owner of its own permission target
        engine.registerOwnership(live, live);
    }

    @Override
    public void shutdown(ComponentContext context) {
        logger.debug("Shutting down!");
        config.removeCollectionChangeListener("permission", this);

        // The listener is already detached, so this loop calls removePermission directly to clear
        // each matching live definition.
        for (PermissionConfig permission : config.getPermissions())
            removePermission(permission);

        // remove him from his own ownership list
        engine.unregisterOwnership(live, live);

        super.shutdown(context);
    }

    public void collectionChange(CollectionChangeEvent event) {
        logger.debug("CollectionChangeEvent: {}", event);

        // Every event on the permission collection is taken to carry a PermissionConfig, and any
        // type other than ADD is handled as a removal.
        PermissionConfig permission = (PermissionConfig) event.getValue();

        if (event.getType() == CollectionChangeEvent.Type.ADD)
            addPermission(permission);
        else
            removePermission(permission);
    }

    private void addPermission(PermissionConfig permission) {
        logger.debug("Adding permission to user: {}, permission={}", live, permission);
        // The definition uses the user's configuration id as its subject and carries the
        // permission's key, allowed value and exceptions.
        LivePermissionDefinition perm = new LivePermissionDefinition(config.getId(), permission.getKey(), permission.isAllowed(),
                permission.getExceptions());
        modelService.getCoreServerModel().addPermission(perm);
    }

    private void removePermission(PermissionConfig permission) {
        // Matches on subject id and key only, so the first match is removed even when its allowed
        // value or exceptions differ; with no match, nothing happens.
        IndexedCollection<LivePermissionDefinition> definitions = modelService.getCoreServerModel().getPermissions()
                .filter("subjectId", config.getId()).filter("key", permission.getKey());
        if (definitions.size() > 0) {
            logger.debug("Removing permission from user: {}, permission={}", live, permission);

            // there should only be one
            modelService.getCoreServerModel().removePermission(definitions.iterator().next());
        }
    }
}
