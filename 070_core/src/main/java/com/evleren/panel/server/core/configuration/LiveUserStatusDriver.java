/*
 * Keeps one live UserStatus in the live core model for each UserStatusConfig in the configuration
 * model. startup subscribes to "userStatus" changes on the configuration model and wraps each
 * existing config in an inner listener; its constructor builds and adds the live status, and its
 * property handler copies later name, type, note, return time and user-created changes onto it. A
 * removal event shuts the listener down, which detaches it from the config and removes the live
 * status. bindCoreServerModelService must be called before startup; the lookup and listener
 * methods work on the live model's statuses.
 */
package com.evleren.panel.server.core.configuration;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserStatusConfig;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserStatusService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveUserStatusDriver implements UserStatusService, CollectionChangeListener {
    /**
     * Listens to one config for its whole life; the live status it creates exists in the live
     * model exactly as long as this listener is registered.
     */
    private class UserStatusConfigListener implements PropertyChangeListener {
        private final UserStatusConfig config;
        private UserStatus live;

        public UserStatusConfigListener(UserStatusConfig config) {
            this.config = config;
            this.config.addPropertyChangeListener(this);
            logger.debug("New UserStatusConfig found; creating new live status: [name={}]", config.getName());
            // The live status starts as a copy of all six config values, so later changes arrive
            // only through propertyChange.
            this.live = new UserStatus(config.getId(), config.getName(), config.getType(),
                                            config.getNote(), config.getReturnTime(),
                                            config.isUserCreated());
            // The constructor itself publishes the status, so the driver only has to record the
            // listener.
            getLiveModel().addUserStatus(live);
        }

        public void shutdown() {
            logger.debug("UserStatusConfig removed; removing live status: [name={}]", config.getName());
            config.removePropertyChangeListener(this);
            getLiveModel().removeUserStatus(live);
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Property names are matched exactly; any other property change is ignored, and each
            // new value is cast to the type its setter takes.
            if (event.getPropertyName().equals("name")) {
                logger.debug("Updating live status's name: [status={},name={}]", live, event.getNewValue());
                live.setName((String)event.getNewValue());
            } else if (event.getPropertyName().equals("type")) {
                logger.debug("Updating live status's type: [status={},type={}]", live, event.getNewValue());
                live.setType((String)event.getNewValue());
            } else if (event.getPropertyName().equals("note")) {
                logger.debug("Updating live status's note: [status={},note={}]", live, event.getNewValue());
                live.setNote((String)event.getNewValue());
            } else if (event.getPropertyName().equals("returnTime")) {
                logger.debug("Updating live status's return time: [status={},rt={}]", live, event.getNewValue());
                live.setReturnTime((Long)event.getNewValue());
            } else if (event.getPropertyName().equals("userCreated")) {
                logger.debug("Updating live status's user created: [status={},uc={}]", live, event.getNewValue());
                live.setUserCreated((Boolean)event.getNewValue());
            }
        }

    }

    private static final Logger logger = LoggerFactory.getLogger(LiveUserStatusDriver.class);
    private CoreServerModelService coreModelService;
    /**
     * Keyed by config object, so a removal event carrying that config finds the listener that owns
     * its live status.
     */
    private Map<UserStatusConfig,UserStatusConfigListener> listeners = new HashMap<UserStatusConfig,UserStatusConfigListener>();

    public void bindCoreServerModelService(CoreServerModelService service) {
        coreModelService = service;
    }

    public void startup() {
        logger.debug("Starting up; listening for new user status configurations.");

        getConfigModel().addCollectionChangeListener("userStatus", this);

        for (UserStatusConfig config : getConfigModel().getUserStatuses()) {
            addUserStatusConfig(config);
        }
    }

    public void shutdown() {
        logger.debug("Shutting down; removing all live user statuses.");
        // Unsubscribing first means no add or remove event arrives while the existing statuses are
        // being removed.
        getConfigModel().removeCollectionChangeListener("userStatus", this);

        for (UserStatusConfig config : getConfigModel().getUserStatuses()) {
            removeUserStatusConfig(config);
        }
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Any event type other than ADD is treated as a removal of the config carried in the
        // event.
        UserStatusConfig userStatusConfig = (UserStatusConfig)event.getValue();
        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            addUserStatusConfig(userStatusConfig);
        } else {
            removeUserStatusConfig(userStatusConfig);
        }
    }

    private void addUserStatusConfig(UserStatusConfig config) {
        listeners.put(config, new UserStatusConfigListener(config));
    }

    private void removeUserStatusConfig(UserStatusConfig config) {
        UserStatusConfigListener listener = listeners.remove(config);
        // A config with no recorded listener is ignored, so removing it twice does no harm.
        if (listener != null) {
            listener.shutdown();
        }
    }

    private CoreServerModel getLiveModel() { return coreModelService.getCoreServerModel(); }

    private CoreServerConfigurationModel getConfigModel() { return coreModelService.getCoreServerConfigurationModel(); }

    @Override
    public UserStatus getById(String id) {
        return getLiveModel().getUserStatuses().get("id", id);
    }

    @Override
    public UserStatus getByConfigurationId(String id) {
        return getLiveModel().getUserStatuses().get("configurationId", id);
    }

    @Override
    public Collection<UserStatus> getByName(String name) {
        // Several statuses may share a name, so this returns every match rather than one.
        return getLiveModel().getUserStatuses().getAll("name", name);
    }

    @Override
    public Collection<UserStatus> getAll() {
        return getLiveModel().getUserStatuses().values();
    }

    @Override
    public void addCollectionChangeListener(CollectionChangeListener listener) {
        getLiveModel().addCollectionChangeListener("userStatus", listener);
    }

    @Override
    public void removeCollectionChangeListener(CollectionChangeListener listener) {
        getLiveModel().removeCollectionChangeListener("userStatus", listener);
    }
}
