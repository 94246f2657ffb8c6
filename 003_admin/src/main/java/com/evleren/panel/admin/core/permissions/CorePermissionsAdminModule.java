/*
 * Keeps the permissions module's targets in step with the users and user groups of the core server
 * configuration model. startup asks ModelAdminModule to report that model. When modelAvailable
 * fires, the module subscribes to the model's "user" and "userGroup" collections and registers
 * every existing entry. After that, each add or remove event registers or unregisters one target
 * and attaches or detaches a listener on its name property. modelUnavailable, also called from
 * shutdown, undoes all of this and clears the stored model. Only the two model callbacks are
 * synchronized; the collection and property handlers are not.
 */
package com.evleren.panel.admin.core.permissions;

import com.evleren.panel.admin.model.ModelAdminModule;
import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.admin.module.BaseAdministrationModule;
import com.evleren.panel.admin.permissions.PermissionsAdminModule;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.service.component.ComponentContext;

/**
 * Administration module implementation for permissions within the core server
 * configuration.
 */
public class CorePermissionsAdminModule extends BaseAdministrationModule implements CollectionChangeListener,
        PropertyChangeListener, ModelClient.ModelListener {

    /** OSGi component factory name. */
    public static final String FACTORY_NAME
        = "com.evleren.panel.admin.factory.admin_module.core_server.core.permissions";

    /** Reference to core server model. */
    private CoreServerConfigurationModel coreServerConfigModel;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);

        // Listen for model
        rootUI.getModule(ModelAdminModule.class).addModelListener(
            CoreServerConfigurationModel.class, this);
    }

    /**
     * Removes the model listener before tearing down, so no further modelAvailable call should
     * arrive after teardown. modelUnavailable then runs with a null key against whatever model is
     * held. If none was ever received, its null check skips the cleanup.
     */
    @Override
    public void shutdown(ComponentContext context) {
        // Unlisten for model
        rootUI.getModule(ModelAdminModule.class).removeModelListener(
            CoreServerConfigurationModel.class, this);

        // Ensure model is disposed
        modelUnavailable(null, coreServerConfigModel);

        // The base shutdown runs last, after every listener this class added has been detached.
        super.shutdown(context);
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // User added/removed
        if (event.getValue() instanceof UserConfiguration) {
            // Any event type other than ADD, including removal, goes to removeUser.
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                addUser((UserConfiguration) event.getValue());
            } else {
                removeUser((UserConfiguration) event.getValue());
            }

        // User group added/removed
        } else if (event.getValue() instanceof UserGroupConfiguration) {
            // Groups follow the same rule: anything but ADD goes to removeGroup.
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                addGroup((UserGroupConfiguration) event.getValue());
            } else {
                removeGroup((UserGroupConfiguration) event.getValue());
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // User name changed
        if (event.getSource() instanceof UserConfiguration) {
            UserConfiguration user = (UserConfiguration) event.getSource();
            // Calls registerPermissionTarget again for the object whose name changed, without
            // unregistering it first. It is therefore handed an object that is already registered.
            rootUI.getAdminModule(PermissionsAdminModule.class).registerPermissionTarget(user);

        // User group changed name
        } else if (event.getSource() instanceof UserGroupConfiguration) {
            UserGroupConfiguration group = (UserGroupConfiguration) event.getSource();
            rootUI.getAdminModule(PermissionsAdminModule.class).registerPermissionTarget(group);
        }
    }

    /**
     * @param user The user which was added.
     */
    private void addUser(UserConfiguration user) {
        rootUI.getAdminModule(PermissionsAdminModule.class).registerPermissionTarget(user);
        // Subscribes only to the "username" property, which is what routes user name edits into
        // propertyChange.
        user.addPropertyChangeListener("username", this);
    }

    /**
     * @param user The user which was removed.
     */
    private void removeUser(UserConfiguration user) {
        rootUI.getAdminModule(PermissionsAdminModule.class).unregisterPermissionTarget(user);
        // The property name must match the one given in addUser, or the listener would stay
        // attached to the removed user.
        user.removePropertyChangeListener("username", this);
    }

    /**
     * @param group The user group which was added.
     */
    private void addGroup(UserGroupConfiguration group) {
        rootUI.getAdminModule(PermissionsAdminModule.class).registerPermissionTarget(group);
        // Groups are watched on "displayName", not "username".
        group.addPropertyChangeListener("displayName", this);
    }

    /**
     * @param group The user group which was removed.
     */
    private void removeGroup(UserGroupConfiguration group) {
        // Unregisters the group before detaching its "displayName" listener, mirroring addGroup in
        // reverse.
        rootUI.getAdminModule(PermissionsAdminModule.class).unregisterPermissionTarget(group);
        group.removePropertyChangeListener("displayName", this);
    }

    @Override
    public String getFactoryName() {
        return FACTORY_NAME;
    }

    @Override
    public Class<? extends AdministrationModule> getClassReference() {
        // Returns the runtime class, so a subclass reports its own class rather than this one.
        return this.getClass();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void modelAvailable(String key, Model model) {

        // Store core server config model
        coreServerConfigModel = (CoreServerConfigurationModel) model;

        // Subscribe to collection changes
        coreServerConfigModel.addCollectionChangeListener("user", this);
        // Collection listeners are attached before the existing entries are walked. As a result,
        // an entry added during the walk could reach addUser or addGroup twice, once from the
        // event and once from the loop.
        coreServerConfigModel.addCollectionChangeListener("userGroup", this);

        // Iterate configured users and add
        for (UserConfiguration user : coreServerConfigModel.getUsers()) {
            addUser(user);
        }

        // Iterate configured user groups and add
        for (UserGroupConfiguration group : coreServerConfigModel.getUserGroups()) {
            addGroup(group);
        }
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void modelUnavailable(String key, Model model) {
        // With no stored model, both calls do nothing except reassign the field to null. A second
        // call after shutdown therefore skips cleanup.
        if (coreServerConfigModel != null) {
            coreServerConfigModel.removeCollectionChangeListener("user", this);
            coreServerConfigModel.removeCollectionChangeListener("userGroup", this);

            // Walks the users currently in the model, so a user already removed through a
            // collection event is not processed again.
            for (UserConfiguration user : coreServerConfigModel.getUsers()) {
                removeUser(user);
            }

            for (UserGroupConfiguration group : coreServerConfigModel.getUserGroups()) {
                removeGroup(group);
            }
        }

        // Cleared in every case, so a later collection or property event has no model reference
        // left here.
        coreServerConfigModel = null;
    }

}
