/*
 * Mirrors each user's contact details from the configuration model onto the matching live user.
 * The driver keeps one UserListener per live user: one is created for each existing user at
 * startup and then on add and remove events from the user service, and shutdown detaches them all.
 * Each listener finds the configuration user by its configuration id and watches its parameters
 * for the contact parameter. It copies that Contact into a live parameter under the same key and
 * keeps a displayName parameter, built from the first and last name, current as the contact
 * changes. When a listener shuts down it stops listening and removes the live contact parameter it
 * added.
 */
package com.evleren.panel.server.core.contact.driver;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserContactDriver implements CollectionChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(UserContactDriver.class);

    private CoreServerModelService coreModelService;
    private UserService userService;
    /**
     * One listener per live user, keyed by the User object, so lookups depend on User's equals and
     * hashCode.
     */
    private Map<User, UserListener> listeners = new HashMap<>();

    public void setCoreServerModelService(CoreServerModelService service) {
        this.coreModelService = service;
    }

    public void setUserService(UserService service) {
        this.userService = service;
    }

    /**
     * Both setters must be called first. A live user with no configuration user makes
     * UserListener's constructor throw; that user is only logged and gets no listener.
     */
    public void startup() {
        logger.debug("Starting up; listening for new configuration users.");
        for (User user : userService.getAll()) {
            try {
                addUser(user);
            } catch (IllegalStateException e) {
                logger.warn("Skipping live user without configuration user.", e);
            }
        }
        // Subscribing only after the loop means each existing user is registered once, by the
        // loop, and later users arrive through collectionChange.
        userService.addCollectionChangeListener(this);
    }

    public void shutdown() {
        logger.debug("Shutting down, removing live user contact details.");
        // Unsubscribing first stops new events from adding listeners while the map is being
        // cleared.
        userService.removeCollectionChangeListener(this);
        for (UserListener listener : listeners.values()) {
            listener.shutdown();
        }
        listeners.clear();
    }

    /**
     * If the UserListener constructor throws IllegalStateException, nothing is put in the map. The
     * exception is caught in startup but propagates out of collectionChange.
     */
    private void addUser(User user) {
        listeners.put(user, new UserListener(user));
    }

    private void removeUser(User user) {
        // A user that has no listener, such as one skipped at startup, is a no-op here.
        UserListener listener = listeners.remove(user);
        if (listener != null) {
            listener.shutdown();
        }
    }

    private CoreServerConfigurationModel getConfigModel() {
        return coreModelService.getCoreServerConfigurationModel();
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Any event type other than ADD is handled as a removal.
        User user = (User) event.getValue();
        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            addUser(user);
        } else {
            // remove
            removeUser(user);
        }
    }

    /**
     * Listens to three sources: the configuration user's "parameter" collection, the contact
     * parameter's "value" property, and the Contact itself.
     */
    private class UserListener implements PropertyChangeListener, CollectionChangeListener {

        private UserConfiguration config;
        private User live;
        private UserParameter liveParam;
        private Contact contact;
        private UserConfigurationParameter contactParam;

        public UserListener(User live) {
            this.live = live;
            logger.debug("New live user found; adding contact details.");
            // Looks up the configuration user whose "id" equals the live user's configuration id.
            config = getConfigModel().getUsers().get("id", live.getConfigurationId());
            if (config == null) {
                throw new IllegalStateException("No configuration user found for live user: "
                        + live);
            }

            // check for existing contact parameter
            UserConfigurationParameter configParam = config.getParameters().get("key",
                    "com.evleren.panel.user.param.contact");
            if (configParam != null) {
                loadContactParam(configParam);
            }
            // Registered after the existing-parameter check, so a contact parameter added later is
            // picked up in collectionChange.
            config.addCollectionChangeListener("parameter", this);
        }

        public void shutdown() {
            config.removeCollectionChangeListener("parameter", this);
            if (contactParam != null) {
                contactParam.removePropertyChangeListener("value", this);
            }
            if (contact != null) {
                contact.removePropertyChangeListener(this);
            }
            if (liveParam != null) {
                live.removeParameter(liveParam);
            }
        }

        private void loadContactParam(UserConfigurationParameter contactParam) {
            // load contact details
            this.contactParam = contactParam;
            contactParam.addPropertyChangeListener("value", this);

            // The cast requires the contact parameter's value to be a Contact.
            contact = (Contact) contactParam.getValue();
            contact.addPropertyChangeListener(this);

            liveParam = new UserParameter(live);
            liveParam.setKey("com.evleren.panel.user.param.contact");
            liveParam.setValue(contact);
            live.addParameter(liveParam);

            // add displayName from contact details
            updateDisplayName();
        }

        /**
         * Joins first and last name with a space only when both are set. For example, "Ana" with a
         * null last name gives "Ana". When both are null the name is empty and the method returns,
         * leaving any earlier displayName parameter unchanged.
         */
        private void updateDisplayName() {
            String name = "";
            if (contact.getFirstName() != null) {
                name += contact.getFirstName();
                if (contact.getLastName() != null) {
                    name += ' ';
                }
            }
            if (contact.getLastName() != null) {
                name += contact.getLastName();
            }
            if (name.isEmpty()) {
                return;
            }

            logger.debug("Adding display name parameter to live user: {}", name);

            // store real name in parameter display name
            UserParameter param = live.getParameters().get("key",
                    "com.evleren.panel.user.param.displayName");
            // Creates the displayName parameter on first use; afterwards only its wrapped value is
            // replaced.
            if (param == null) {
                param = new UserParameter(live);
                param.setKey("com.evleren.panel.user.param.displayName");
                param.setValue(new ModelObjectWrapper(name));
                live.addParameter(param);
            } else {
                param.setValue(new ModelObjectWrapper(name));
            }
        }

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            UserConfigurationParameter param = (UserConfigurationParameter) event.getValue();
            // Acts only on an added parameter with the contact key; other keys and other event
            // types are ignored.
            if (event.getType() == CollectionChangeEvent.Type.ADD
                    && param.getKey().equals("com.evleren.panel.user.param.contact")) {
                loadContactParam(param);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            logger.debug("PropertyChangeEvent: {}", event);
            // A new Contact arrives through the contact parameter's "value" change. Listening
            // moves from the old Contact to the new one, and the live parameter is pointed at it.
            if (event.getNewValue() instanceof Contact) {
                // new contact details
                contact.removePropertyChangeListener(this);
                contact = (Contact) event.getNewValue();
                contact.addPropertyChangeListener(this);
                liveParam.setValue(contact);
                updateDisplayName();
            } else if (event.getSource() instanceof Contact) {
                // contact property change
                if (event.getPropertyName().equals("firstName")
                        || event.getPropertyName().equals("lastName")) {
                    updateDisplayName();
                }
            }
        }

    }
}
