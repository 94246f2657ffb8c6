package com.evleren.panel.client.permissions.impl;

import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.BasePermissionService;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client module implementation of the permissions service, delegating to a
 * {@link BasePermissionService}. See {@link PermissionsClientModule} for details.
 * 
 */
public class PermissionsClientModuleImpl extends BaseClientModule implements PermissionsClientModule {
    
    private static final Logger logger = LoggerFactory.getLogger(PermissionsClientModuleImpl.class);

    /**
     * The model client module. This is kept aside to avoid repeated module 
     * lookups
     */
    private BaseModelClientModule model;
    
    /**
     * The permissions service implementation that provides the underlying 
     * service logic. It is registered with the model as the user collection
     * change listener.
     */
    private final BasePermissionService permissions = new BasePermissionService();
    
    /**
     * The current user, used by the permission checks that are not given an
     * explicit user
     */
    private User currentUser;
    
    @Override
    public void startup(ComponentContext context) {
        logger.debug("Starting up");
        
        // Runs before rootUI is read below, so rootUI is only used after the base module has
        // started.
        super.startup(context);
        
        // Captured once here; the overloads without an explicit user always check this user, and
        // it stays null until startup has run.
        currentUser = rootUI.getCurrentUser();
        
        // Lookup related modules
        model = rootUI.getModule(BaseModelClientModule.class);
        
        /* Setup permissions and load the user permissions. Then register as a 
         * collection change listener with the model.
         */
        permissions.setCoreModel(model.getCoreModel());
        // Users that already exist are loaded here; the listener registered next loads users
        // created after it.
        for (User user : model.getCoreModel().getUsers()) {
            permissions.loadUser(user);
        }
        // Register as collection listener so we load users as they are created
        model.getCoreModel().addCollectionChangeListener("user", permissions);
    }

    @Override
    public void shutdown(ComponentContext context) {
        logger.debug("Shutting down");
        
        // Detach the permissions service and remove it as a collection change listener
        permissions.setCoreModel(null);
        // Mirrors startup in reverse: detach the service and stop listening, then unload the users
        // it had loaded.
        model.getCoreModel().removeCollectionChangeListener("user", permissions);
        
        // Unregister all users
        for (User user : model.getCoreModel().getUsers()) {
            permissions.unloadUser(user);
        }
        
        // Kept last because the model module is still used above.
        super.shutdown(context);
    }

    @Override
    public boolean can(String permissionKey) {
        // Uses the user captured at startup, not a fresh lookup.
        return can(currentUser, permissionKey);
    }

    @Override
    public boolean can(String permissionKey, LivePermissionTarget target) {
        return can(currentUser, permissionKey, target);
    }

    @Override
    public boolean can(User user, String permissionKey) {
        return permissions.can(user, permissionKey);
    }

    @Override
    public boolean can(User user, String permissionKey, LivePermissionTarget target) {
        return permissions.can(user, permissionKey, target);
    }

    @Override
    public void addPermissionListener(User user, String permissionKey, PermissionListener listener) {
        // The user doubles as the target, so a listener added here must be removed with the same
        // user as the target.
        permissions.addPermissionListener(user, permissionKey, listener, user);
    }

    @Override
    public void addPermissionListener(User user, String permissionKey, PermissionListener listener, LivePermissionTarget target) {
        permissions.addPermissionListener(user, permissionKey, listener, target);
    }

    @Override
    public void removePermissionListener(User user, String permissionKey, PermissionListener listener) {
        // Passes the user as the target, matching the three-argument add, so the two calls pair
        // up.
        permissions.removePermissionListener(user, permissionKey, listener, user);
    }

    @Override
    public void removePermissionListener(User user, String permissionKey, PermissionListener listener, LivePermissionTarget target) {
        permissions.removePermissionListener(user, permissionKey, listener, target);
    }

    public String getFactoryName() {
        return FACTORY_NAME;
    }

    public Class<?> getClassReference() {
        return PermissionsClientModule.class;
    }

}
