package com.evleren.panel.server.core.voicemail;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent.Type;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.model.VoiceMailBox;
import com.evleren.panel.lib.pbx.model.VoiceMailFolder;
import com.evleren.panel.server.core.model.service.UserService;
import com.evleren.panel.server.core.notification.UserNotificationService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors for new voicemails and sends out notifications when they are detected.
 */
public class VoicemailNotificationManager implements CollectionChangeListener {
    private static final Logger logger =
            LoggerFactory.getLogger(VoicemailNotificationManager.class);
    private static final int NOTIFICATION_POPUP_TIMEOUT = 5000;

    // Dependencies
    private UserService userService;
    private UserNotificationService notificationService;
    private PermissionService permissionService;

    // Internal state
    private final Map<User, SingleUserManager> userManagers = new HashMap<User, SingleUserManager>();

    /** Binds to the {@link UserService}. */
    public void bindUserService(UserService userService) {
        this.userService = userService;
    }

    /** Binds to the {@link UserNotificationService}. */
    public void bindUserNotificationService(UserNotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /** Sets the {@link PermissionService}. */
    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    /** Starts this component. */
    public void startup() {
        logger.debug("Starting up");
        // The listener is registered before the existing users are walked.
        userService.addCollectionChangeListener(this);

        for(User user : userService.getAll()) {
            addUser(user);
        }
    }

    /** Shuts down this component. */
    public void shutdown() {
        logger.debug("Shutting down");
        userService.removeCollectionChangeListener(this);

        for(User user : userService.getAll()) {
            removeUser(user);
        }
    }

    private void addUser(User user) {
        SingleUserManager manager = new SingleUserManager(user);
        userManagers.put(user, manager);
    }

    private void removeUser(User user) {
        // Expects the user to be tracked: remove returns null for an unknown user, and shutdown is
        // then called on null.
        userManagers.remove(user).shutdown();
    }

    public void collectionChange(CollectionChangeEvent event) {
        if(event.getValue() instanceof User)
            if(event.getType() == Type.ADD)
                addUser((User) event.getValue());
            else
                removeUser((User) event.getValue());
    }

    /**
     * One per tracked user. It watches the chain extension, box, folder, voicemail and notifies
     * that user of each new voicemail.
     */
    private class SingleUserManager implements CollectionChangeListener, PropertyChangeListener {
        private final User user;

        public SingleUserManager(User user) {
            this.user = user;

            logger.debug("SingleUserManager: Initializing for user {}", user);
            PbxUtilities.listenForExtensions(user, this);
        }

        public void shutdown() {
            PbxUtilities.unlistenForExtensions(user, this);
        }

        private void addExtension(Extension extension) {
            logger.debug("SingleUserManager:\tWatching extension {}", extension);

            if(extension.getVoiceMailBox() != null)
                addBox(extension.getVoiceMailBox());

            // Only the "voiceMailBox" property is watched; propertyChange swaps the watched box
            // when it changes.
            extension.addPropertyChangeListener("voiceMailBox", this);
        }

        private void removeExtension(Extension extension) {
            if(extension.getVoiceMailBox() != null)
                removeBox(extension.getVoiceMailBox());

            extension.removePropertyChangeListener("voiceMailBox", this);
        }

        private void addBox(VoiceMailBox box) {
            logger.debug("SingleUserManager:\t\tWatching box {}", box);

            for(VoiceMailFolder folder : box.getVoiceMailFolders())
                addFolder(folder);

            box.addCollectionChangeListener("voiceMailFolder", this);
        }

        private void removeBox(VoiceMailBox box) {
            for(VoiceMailFolder folder : box.getVoiceMailFolders())
                removeFolder(folder);

            box.removeCollectionChangeListener("voiceMailFolder", this);
        }

        private void addFolder(VoiceMailFolder folder) {
            logger.debug("SingleUserManager:\t\t\tWatching folder {}", folder);

            // Existing voicemails are processed before the listener is added, so mails already
            // present get a notification once. The duplicate check keeps later rescans silent.
            for(VoiceMail mail : folder.getVoiceMails())
                processVoicemail(mail);

            folder.addCollectionChangeListener("voiceMail", this);
        }

        /**
         * Only stops listening. Notifications already created for this folder's mails stay in
         * place.
         */
        private void removeFolder(VoiceMailFolder folder) {
            folder.removeCollectionChangeListener("voiceMail", this);
        }

        private void processVoicemail(VoiceMail mail) {
            logger.debug("SingleUserManager:\t\t\t\tProcessing voicemail: {}", mail);

            // The configuration string "id=<hashId>" is the duplicate key. Rescanning a folder on
            // startup or when a box is re-added finds existing notifications by this key and sends
            // nothing again.
            String configuration = "id=" + mail.getHashId();

            // Permission is checked before the duplicate check, and a blocked voicemail leaves no
            // notification behind. A later rescan after permission is granted would therefore
            // still notify for it.
            if(!permissionService.can(user, "voicemailNotify")) {
                logger.debug("Blocking voicemail notification due to permissions.");
                return;
            }

            // Only a voicemail with no notification already indexed under this configuration
            // produces a new one; anything else is ignored.
            if(!user.getNotifications().containsIndex("configuration", configuration)) {
                logger.info("New voicemail notification! {}");

                // We've never seen it before! Add new one and send update.
                Notification notification = new Notification();
                notification.setUser(user);
                notification.setConfiguration(configuration);
                notification.setRead(false);
                // Date(long) reads the timestamp as milliseconds since the epoch.
                notification.setTime(new Date(mail.getTimeStamp()));
                notification.setType(Notification.Type.NOTIFICATION);
                notification.setPopupTimeout(NOTIFICATION_POPUP_TIMEOUT);
                notification.setViewFactory("com.evleren.panel.pbx.notification.voicemail");
                notification.setIconPath("images/voicemail.png");
                notification.setTitleI18nKey("com.evleren.panel.client.pbx.notification.new_voicemail_title");

                notificationService.addNotification(user, notification);
            } else {
                logger.info("No new notification, duplicate found.");
                // This voicemail is already in our list! Ignore it.
            }
        }

        public void propertyChange(PropertyChangeEvent event) {
            // Either value may be null when a box is attached or detached, and instanceof is false
            // for null, so both sides are tested. The old box is released before the new one is
            // watched.
            if(event.getNewValue() instanceof VoiceMailBox ||
                    event.getOldValue() instanceof VoiceMailBox) {
                if(event.getOldValue() != null)
                    removeBox((VoiceMailBox) event.getOldValue());
                if(event.getNewValue() != null)
                    addBox((VoiceMailBox) event.getNewValue());
            }
        }

        public void collectionChange(CollectionChangeEvent event) {
            logger.debug("SingleUserManager: CollectionChangeEvent: {}", event);
            if(event.getValue() instanceof Extension) {
                final Extension extension = (Extension) event.getValue();
                // Any event type other than ADD is treated as a removal.
                if(event.getType() == Type.ADD)
                    addExtension(extension);
                else
                    removeExtension(extension);
            } else if(event.getValue() instanceof VoiceMailFolder) {
                final VoiceMailFolder folder = (VoiceMailFolder) event.getValue();
                if(event.getType() == Type.ADD)
                    addFolder(folder);
                else
                    removeFolder(folder);
            } else if(event.getValue() instanceof VoiceMail) {
                final VoiceMail mail = (VoiceMail) event.getValue();
                // Removed voicemails are ignored, so their notifications are never withdrawn.
                if(event.getType() == Type.ADD)
                    processVoicemail(mail);
            }
        }
    }
}
