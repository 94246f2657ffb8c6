/*
 * Turns incoming calls on users' phone extensions into popup notifications. The outer manager
 * keeps one per-user watcher for each user the user service reports, creating watchers at startup
 * and on ADD events and shutting them down on any other event type. Each watcher subscribes down a
 * chain: the user's extensions, then each extension's devices, then each device's call segments,
 * and finally each segment's "incoming" property. Whenever a segment is seen or its incoming flag
 * changes while it is incoming, a notification keyed by the segment id is added unless the user
 * already has one with that key. Both bind methods must run before startup, since startup
 * dereferences the user service.
 */
package com.evleren.panel.server.core.pbx.call_notifications;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.server.core.model.service.UserService;
import com.evleren.panel.server.core.notification.UserNotificationService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallNotificationManager implements CollectionChangeListener {

    private static final Logger logger = LoggerFactory
            .getLogger(CallNotificationManager.class);

    private UserService userService;

    private UserNotificationService notificationService;

    /**
     * Keyed by User, so it depends on User's equals and hashCode; addUser's early return keeps
     * this at most one watcher per user.
     */
    private final Map<User, SingleUserManager> userManagers = new HashMap<User, SingleUserManager>();

    public void bindUserService(UserService userService) {
        this.userService = userService;
    }

    public void bindUserNotificationService(
            UserNotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public void startup() {
        logger.debug("Starting up");
        // The listener is registered before existing users are walked, so a user added in between
        // can arrive both ways; addUser's containsKey check stops a second watcher being made.
        userService.addCollectionChangeListener(this);

        for (final User user : (Collection<User>) (Collection) userService.getAll()) {
            addUser(user);
        }
    }

    public void shutdown() {
        logger.debug("Shutting down");
        // The listener is detached first so no ADD event can create a watcher while the others are
        // being torn down.
        userService.removeCollectionChangeListener(this);

        for (final User user : (Collection<User>) (Collection) userService.getAll()) {
            removeUser(user);
        }
    }

    private void addUser(User user) {
        if (userManagers.containsKey(user))
            return;
        SingleUserManager manager = new SingleUserManager(user);
        userManagers.put(user, manager);
    }

    private void removeUser(User user) {
        // Precondition: the user must already have a watcher, because remove returns null
        // otherwise and calling shutdown on it throws NullPointerException.
        userManagers.remove(user).shutdown();
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Values other than User are ignored, and every event type except ADD is treated as a
        // removal.
        if (event.getValue() instanceof User) {
            if (event.getType() == CollectionChangeEvent.Type.ADD)
                addUser((User) event.getValue());
            else
                removeUser((User) event.getValue());
        }
    }

    private class SingleUserManager implements CollectionChangeListener,
            PropertyChangeListener {

        private final User user;

        public SingleUserManager(User user) {
            this.user = user;

            logger.debug("SingleUserManager: Initializing for user {}", user);
            // addExtension is reached only through collectionChange, so extensions reach this
            // watcher only as events delivered through the listener registered here.
            PbxUtilities.listenForExtensions(user, this);
        }

        public void shutdown() {
            PbxUtilities.unlistenForExtensions(user, this);
        }

        private void addExtension(Extension extension) {
            logger.debug("SingleUserManager:\tWatching extension {}", extension);

            for (Device device : extension.getDevices()) {
                addDevice(device);
            }

            // Existing devices are handled before this subscription, the reverse of addDevice,
            // which subscribes before walking its segments.
            extension.addCollectionChangeListener("device", this);
        }

        private void removeExtension(Extension extension) {
            // Unsubscribing first stops new device events from arriving while the existing devices
            // are detached.
            extension.removeCollectionChangeListener("device", this);

            for (Device device : extension.getDevices()) {
                removeDevice(device);
            }
        }

        private void addDevice(Device device) {
            device.addCollectionChangeListener("callSegment", this);

            // Each existing segment is checked at once, so a call that is already incoming when
            // its device appears still produces a notification.
            for (CallSegment callSegment : device.getCallSegments()) {
                addCallSegment(callSegment);
            }
        }

        private void removeDevice(Device device) {
            device.removeCollectionChangeListener("callSegment", this);

            for (CallSegment callSegment : device.getCallSegments()) {
                removeCallSegment(callSegment);
            }
        }

        private void addCallSegment(CallSegment callSegment) {
            callSegment.addPropertyChangeListener("incoming", this);
            checkCallSegment(callSegment);
        }

        private void checkCallSegment(CallSegment callSegment) {
            logger.debug("Handling call segment: {}", callSegment);
            if (callSegment.isIncoming()) {
                // The configuration string is the deduplication key: a segment with id 42 gives
                // "id=42", so repeated checks of that segment add only one notification.
                String configuration = "id=" + callSegment.getId();
                if (!user
                        .getNotifications()
                        .containsIndex("configuration", configuration)) {
                    Notification notification = new Notification();
                    notification.setUser(user);
                    notification.setConfiguration(configuration);
                    notification.setRead(false);
                    // The notification time comes from the segment's last timer event, not from
                    // the moment this check runs.
                    notification.setTime(new Date(callSegment
                            .getLastTimerEventTime()));
                    notification.setType(Notification.Type.ALERT);
                    // The popup timeout is given in milliseconds, here 5000.
                    notification.setPopupTimeout(5 * 1000L);
                    notification.setIconPath("images/phone.png");
                    notification
                            .setTitleI18nKey("com.evleren.panel.client.pbx.notification.incoming_call_title");
                    notification.setTransientType(true);
                    notification
                            .setViewFactory("com.evleren.panel.pbx.notification.incoming_call");
                    notificationService.addNotification(user, notification);
                }
            }
        }

        private void removeCallSegment(CallSegment callSegment) {
            // Only the property listener is detached; any notification already added for this
            // segment stays.
            callSegment.removePropertyChangeListener("incoming", this);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() instanceof CallSegment) {
                // Only "incoming" changes are subscribed to; a change to not incoming passes
                // through checkCallSegment without any effect.
                checkCallSegment((CallSegment) evt.getSource());
            }
        }

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            logger.debug("SingleUserManager: CollectionChangeEvent: {}", event);

            // Dispatches on the value's type: ADD attaches, any other event type detaches, and
            // values of other types are ignored.
            if(event.getValue() instanceof Extension) {
                Extension extension = (Extension) event.getValue();
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    addExtension(extension);
                else
                    removeExtension(extension);
            } else if (event.getValue() instanceof Device) {
                Device device = (Device) event.getValue();
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    addDevice(device);
                else
                    removeDevice(device);
            } else if (event.getValue() instanceof CallSegment) {
                CallSegment callSegment = (CallSegment) event.getValue();
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    addCallSegment(callSegment);
                else
                    removeCallSegment(callSegment);
            }
        }
    }
}
