/*
 * Mirrors user group configurations from the configuration model as live UserGroup objects in the
 * live core model, and answers lookups over those live groups. startup subscribes to "userGroup"
 * changes on the configuration model and builds one inner listener per configuration; each
 * listener creates the live group, links it both ways with live users found through the user
 * service, follows display-name and membership changes, and tracks driver component factories to
 * create one driver instance per factory. bindCoreServerModelService and bindUserService must both
 * run before startup, because building a listener reads both services. shutdown tears down every
 * listener and then unsubscribes.
 */
package com.evleren.panel.server.core.configuration;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserGroup;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserGroupService;
import com.evleren.panel.server.core.model.service.UserService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveUserGroupDriver implements UserGroupService, CollectionChangeListener {
    /**
     * Holds the link between one configuration and its live group, and owns the driver component
     * instances created for that group; it stays registered on the configuration until shutdown
     * removes it.
     */
    private class UserGroupConfigurationListener implements PropertyChangeListener, CollectionChangeListener, ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {
        private final UserGroupConfiguration config;
        private final UserGroup live;
        private ServiceTracker<ComponentFactory, ComponentFactory> serviceTracker;
        /**
         * Keyed by factory reference so that removedService can dispose exactly the instance that
         * addingService created for that factory.
         */
        private final Map<ServiceReference<ComponentFactory>, ComponentInstance> componentInstances = new HashMap<ServiceReference<ComponentFactory>, ComponentInstance>();

        public UserGroupConfigurationListener(UserGroupConfiguration config) {
            this.config = config;
            logger.debug("New UserGroupConfiguration found; creating new live user group: {}", config);
            this.config.addPropertyChangeListener(this);
            this.config.addCollectionChangeListener(this);
            live = new UserGroup(config.getId(), config.getDisplayName());
            // A configured user with no live counterpart is logged and skipped, and is only linked
            // later if a new ADD event for that user arrives.
            for (UserConfiguration userConfig : config.getUsers()) {
                User liveUser = userService.getByConfigurationId(userConfig.getId());
                if (liveUser != null) {
                    live.addUser(liveUser);
                    // Membership is stored on both sides, so removal must also undo both sides, as
                    // shutdown and collectionChange do.
                    liveUser.addUserGroup(live);
                } else {
                    logger.warn("Live user not found when initializing user group: [group={},user={}]",
                                live, userConfig);
                }
            }

            try {
                logger.debug("Loading drivers for user: {}", live);
                // Selects only the component factories whose component.factory property names the
                // user group driver factory.
                String filterStr = "(component.factory=com.evleren.panel.server.core.factory.usergroup_driver)";
                final BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
                Filter filterObj = bundleContext.createFilter(filterStr);
                // With this object as customizer, open() calls addingService for every matching
                // factory already registered and again for each one registered later.
                this.serviceTracker = new ServiceTracker<ComponentFactory, ComponentFactory>(bundleContext, filterObj, this);
                this.serviceTracker.open();
            } catch (InvalidSyntaxException e) {
                logger.error("Exception attempting to open service tracker for user drivers: ", e);
            }
        }

        public void shutdown() {
            logger.debug("UserGroupConfiguration removed; removing live user group: {}", live);
            // Null here means the tracker was never opened because the filter failed.
            if (serviceTracker != null) {
                try {
                    // Closing the tracker calls removedService for each tracked factory, which
                    // disposes the driver instances before the group is unlinked.
                    serviceTracker.close();
                } catch (Exception e) {
                    logger.error("Exception closing service tracker for user drivers: ", e);
                }
            }

            config.removeCollectionChangeListener(this);
            config.removePropertyChangeListener(this);

            for (User user : live.getUsers()) {
                user.removeUserGroup(live);
                live.removeUser(user);
            }
            getLiveModel().removeUserGroup(live);
        }

        public UserGroup getLive() { return live; }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Only the display name is carried over; changes to other configuration properties
            // leave the live group as it is.
            if (event.getSource() instanceof UserGroupConfiguration &&
                event.getPropertyName().equals("displayName")) {
                live.setDisplayName((String)event.getNewValue());
            }
        }

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            // Only changes to the "user" collection matter; any event type other than ADD is
            // handled as a removal.
            if (event.getCollectionName().equals("user")) {
                UserConfiguration configUser = (UserConfiguration)event.getValue();
                if (event.getType() == CollectionChangeEvent.Type.ADD) {
                    User liveUser = userService.getByConfigurationId(configUser.getId());
                    if (liveUser != null) {
                        logger.debug("Adding user to user group: [user={},group={}]", liveUser, live);
                        live.addUser(liveUser);
                        liveUser.addUserGroup(live);
                    } else {
                        logger.warn("Live user not found when adding to user group: [group={},user={}]",
                                    live, configUser);
                    }
                } else {
                    User liveUser = userService.getByConfigurationId(configUser.getId());
                    if (liveUser != null) {
                        logger.debug("Removing user from user group: [user={},group={}]", liveUser, live);
                        live.removeUser(liveUser);
                        liveUser.removeUserGroup(live);
                    } else {
                        logger.warn("Live user not found when removing from user group: [group={},user={}]",
                                    live, configUser);
                    }
                }
            }
        }

        @Override
        public ComponentFactory addingService(ServiceReference<ComponentFactory> service) {
            logger.debug("Adding new live user group driver: {}", service);

            // put the live user group and its configuration into the dictionary of properties
            Dictionary<String, Object> props = new Hashtable<String, Object>();
            // Each driver instance gets the configuration and the live group as its component
            // properties under the keys "config" and "live".
            props.put("config", config);
            props.put("live", live);

            // Create a new instance of the component using the "props" properties
            final BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
            // Each getService here is balanced by the ungetService call in removedService.
            ComponentFactory factory = bundleContext.getService(service);
            ComponentInstance instance = factory.newInstance(props);
            componentInstances.put(service, instance);
            // Returning the non-null factory makes the tracker keep tracking this reference, so
            // removedService is called for it later.
            return factory;
        }

        @Override
        public void modifiedService(ServiceReference<ComponentFactory> service, ComponentFactory factory) {

        }

        @Override
        public void removedService(ServiceReference<ComponentFactory> service, ComponentFactory factory) {
            logger.debug("Removing driver: {}", service);

            // An instance is disposed only if addingService recorded one for this reference.
            ComponentInstance instance = componentInstances.remove(service);
            if (instance != null) {
                instance.dispose();
            }
            final BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
            bundleContext.ungetService(service);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(LiveUserGroupDriver.class);
    private CoreServerModelService coreModelService;
    private UserService userService;
    /**
     * Keyed by configuration object, so a removal event carrying the same configuration finds the
     * listener to shut down.
     */
    private final Map<UserGroupConfiguration,UserGroupConfigurationListener> listeners = new HashMap<UserGroupConfiguration,UserGroupConfigurationListener>();

    public void bindCoreServerModelService(CoreServerModelService service) {
        coreModelService = service;
    }

    public void bindUserService(UserService service) {
        userService = service;
    }

    private CoreServerModel getLiveModel() { return coreModelService.getCoreServerModel(); }

    private CoreServerConfigurationModel getConfigModel() { return coreModelService.getCoreServerConfigurationModel(); }

    public void startup() {
        logger.debug("Starting up; listening for new user group configurations.");

        // The subscription is made before existing configurations are loaded.
        getConfigModel().addCollectionChangeListener("userGroup", this);

        for (UserGroupConfiguration config : getConfigModel().getUserGroups()) {
            addUserGroupConfiguration(config);
        }
    }

    public void shutdown() {
        logger.debug("Shutting down; removing all live user groups.");

        // Configurations that never got a listener are skipped by the null check in
        // removeUserGroupConfiguration.
        for (UserGroupConfiguration config : getConfigModel().getUserGroups()) {
            removeUserGroupConfiguration(config);
        }

        getConfigModel().removeCollectionChangeListener("userGroup", this);
    }


    @Override
    public void collectionChange(CollectionChangeEvent event) {

        // Any event type other than ADD is treated as a removal of the configuration carried in
        // the event.
        UserGroupConfiguration config = (UserGroupConfiguration)event.getValue();
        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            addUserGroupConfiguration(config);
        } else {
            removeUserGroupConfiguration(config);
        }
    }

    private void addUserGroupConfiguration(UserGroupConfiguration config) {
        // The constructor links users and opens the driver tracker before the group is added to
        // the live model below.
        UserGroupConfigurationListener listener = new UserGroupConfigurationListener(config);
        listeners.put(config, listener);
        getLiveModel().addUserGroup(listener.getLive());
    }

    private void removeUserGroupConfiguration(UserGroupConfiguration config) {
        UserGroupConfigurationListener listener = listeners.remove(config);
        if (listener != null) {
            listener.shutdown();
            getLiveModel().removeUserGroup(listener.getLive());
        }
    }

    @Override
    public UserGroup getById(String id) {
        // Lookups go through the live collection keyed by a property name: "id" here,
        // "configurationId" and "displayName" in the methods below.
        return getLiveModel().getUserGroups().get("id", id);
    }

    @Override
    public UserGroup getByConfigurationId(String id) {
        return getLiveModel().getUserGroups().get("configurationId", id);
    }

    @Override
    public UserGroup getByDisplayName(String displayName) {
        return getLiveModel().getUserGroups().get("displayName", displayName);
    }

    @Override
    public UserGroup getAllGroup() {
        // The group holding all users is found through its fixed configuration id.
        return getByConfigurationId( UserGroupConfiguration.allUserGroupConfigId);
    }

    @Override
    public Collection<UserGroup> getAll() {
        return getLiveModel().getUserGroups().values();
    }

    @Override
    public void addCollectionChangeListener(CollectionChangeListener listener) {
        // Callers subscribe to the live model's "userGroup" collection, not to the configuration
        // model.
        getLiveModel().addCollectionChangeListener("userGroup", listener);
    }

    @Override
    public void removeCollectionChangeListener(CollectionChangeListener listener) {
        getLiveModel().removeCollectionChangeListener("userGroup", listener);
    }
}
