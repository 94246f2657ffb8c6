/*
 * Decides how incoming notifications reach the user. When desktop notifications are enabled, they
 * go out as browser notifications through a DesktopNotifier extension; otherwise they go into a
 * shared NotificationPopupView that shows the newest queued notification. Each added notification
 * can get its own timer that removes it after a per-user timeout. removePopupNotification stops
 * that timer, then either hides the desktop notification or pops the in-page queue and shows the
 * next entry. The desktop flag is settled in two steps: setDesktopNotificationsEnabled records the
 * wish, and notificationSettingsChanged applies it once the browser has reported support and
 * permission.
 */
package com.evleren.panel.client.module.notification;

import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.notification.ClientNotificationViewFactory;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.desktopnotifications.DesktopNotifier;
import org.vaadin.desktopnotifications.MethodWasCalledBeforeClientRoundtripException;
import org.vaadin.desktopnotifications.shared.SharedNotification;

public class PopupNotificationManager implements DesktopNotifier.SettingsListener
{
    private static final String I18N_KEY_ALLOW_DESKTOP_NOTIFICATIONS = "com.evleren.panel.client.framework.notifications.desktop_request_permissions";
    private static final Logger logger = LoggerFactory.getLogger(PopupNotificationManager.class);
    private final ClientRootUI rootUI;
    private final DefaultNotificationManager notManager;
    private final DesktopNotifier notifier;
    /**
     * Selects the display path in addPopupNotification. It is set to true only after the browser
     * has reported permission as granted.
     */
    private boolean desktopNotifications = false;
    private boolean initialized = false;
    /**
     * Holds the value requested while the notifier could not yet answer. The first
     * notificationSettingsChanged callback applies it.
     */
    private boolean setEnabledWhenInitialized = false;
    private NotificationPopupView notificationPopupView;
    /**
     * One timeout timer per notification shown with a non-zero timeout. The entry is removed when
     * the notification is removed.
     */
    private Map<Notification, PopupTimeoutTimer> popupTimeoutTimers = new BPConcurrentHashMap<Notification, PopupNotificationManager.PopupTimeoutTimer>();
    // the most recently added notification is at the head of the deque
    private LinkedBlockingDeque<Notification> popupNotificationDequeue = new LinkedBlockingDeque<Notification>();
    /**
     * Maps notifications shown on the desktop to the handle needed to hide them. Membership here
     * sends removal down the desktop path.
     */
    private Map<Notification, SharedNotification> clientNotifications = new HashMap<Notification, SharedNotification>();
    
    public PopupNotificationManager(final ClientRootUI rootUI, final DefaultNotificationManager notManager)
    {
        this.rootUI = rootUI;
        this.notManager = notManager;
        notifier = new DesktopNotifier();
        notifier.setFeatureDescriptionText(rootUI.getLanguage().get(I18N_KEY_ALLOW_DESKTOP_NOTIFICATIONS));
        notifier.addListener(this);
        // The notifier is registered as a UI extension, and this manager listens for its settings
        // callbacks, which drive notificationSettingsChanged.
        rootUI.addExtension(notifier);
        
        notificationPopupView = new NotificationPopupView(rootUI, notManager);
        notificationPopupView.setVisible(false);
    }
    
    public void shutdown()
    {
        // Cancels every pending timeout so that no timer thread fires a removal after shutdown.
        for (PopupTimeoutTimer timer : popupTimeoutTimers.values())
            timer.stop();
    }
    
    public boolean areDesktopNotificationsEnabled()
    {
        return desktopNotifications;
    }
    
    public boolean areDesktopNotificationsDisallowed()
    {
        return notifier.notificationsAreDisallowedByUser();
    }
    
    public void setDesktopNotificationsEnabled(boolean enable)
    {
        try
        {
            // If permission is already granted, the flag takes the requested value. An explicit
            // denial forces it off. An undecided state triggers a permission prompt, whose answer
            // arrives later through notificationSettingsChanged.
            if (enable && notifier.notificationsAreSupportedByBrowser())
            {
                if (notifier.notificationsAreAllowedByUser())
                    desktopNotifications = enable;
                else if (notifier.notificationsAreDisallowedByUser())
                    desktopNotifications = false;
                else
                    notifier.requestPermission();
            }
            else
                desktopNotifications = false;
        }
        catch (MethodWasCalledBeforeClientRoundtripException e)
        {
            // The notifier cannot answer these queries before its first client round trip, so the
            // requested value is stored and applied during initialization.
            logger.debug("Tried to set desktop notifications too soon, setting it to {} when possible.", enable);
            setEnabledWhenInitialized = enable;
        }
    }
    
    public NotificationPopupView getPopupView()
    {
        return notificationPopupView;
    }
    
    public void addPopupNotification(Notification notification)
    {
        SharedNotification clientNotification = null;
        if (desktopNotifications)
        {
            String title = rootUI.getLanguage().get(notification.getTitleI18nKey());
            clientNotification = notifier.showNotification(new ThemeResource(notification.getIconPath()), title,
                    getPopupContent(notification));
            // Recording the handle lets removePopupNotification recognize this as a desktop
            // notification and hide it.
            clientNotifications.put(notification, clientNotification);
        }
        else
        {
            synchronized (popupNotificationDequeue)
            {
                // The newest notification goes to the head and is shown at once, with older ones
                // queued behind it. The count is set before the content so the counter label is
                // attached or detached first.
                popupNotificationDequeue.addFirst(notification);
                notificationPopupView.setNotificationCount(popupNotificationDequeue.size());
                notificationPopupView.setNotification(notification, getPopupContent(notification));
                notificationPopupView.setVisible(true);
            }
        }
        
        // A timeout of zero turns off automatic removal, so the notification stays until
        // removePopupNotification is called for it.
        if (getNotificationTimeout() != 0)
        {
            PopupTimeoutTimer timer = new PopupTimeoutTimer(notification, clientNotification);
            popupTimeoutTimers.put(notification, timer);
            timer.start();
        }
    }
    
    private int getNotificationTimeout()
    {
        // Looks up the user parameter whose key is the timeout name. If it is absent, the default
        // is 5 seconds; a stored value must wrap an Integer.
        UserParameter param = rootUI.getCurrentUser().getParameters()
            .get("key", "com.evleren.panel.user.param.notificationTimeout");
        if (param == null)
            return 5;
        
        ModelObjectWrapper wrapper = param.getValue();
        Integer val = (Integer)wrapper.getObject();
        return val.intValue();
    }
    
    private String getPopupContent(Notification notification)
    {
        // Looks up the view factory registered under the notification's factory name. Without one,
        // the popup content is null.
        ClientNotificationViewFactory f = (ClientNotificationViewFactory)notManager.getViewFactory(notification
            .getViewFactory());
        if (f == null)
            return null;
            
        return f.getPopupContents(rootUI, notification);
    }
    
    public void removePopupNotification(Notification notification)
    {
        logger.debug("Removing popup notification: {}", notification);
        
        // Stopping the timer first keeps a pending timeout from calling this method again for the
        // same notification.
        PopupTimeoutTimer timer = popupTimeoutTimers.get(notification);
        if (timer != null)
        {
            timer.stop();
            popupTimeoutTimers.remove(notification);
        }
        
        if (clientNotifications.containsKey(notification))
        {
            logger.debug("\tIt's a desktop notification.");
            notifier.hideNotification(clientNotifications.remove(notification));
        }
        else
        {
            // Removing from the queue and choosing the next entry happen under one lock, shared
            // with addPopupNotification, so an add in between cannot interleave with the view
            // update.
            synchronized (popupNotificationDequeue)
            {
                popupNotificationDequeue.remove(notification);
                notificationPopupView.setNotificationCount(popupNotificationDequeue.size());
                // show the next notification, if any
                
                if (!popupNotificationDequeue.isEmpty())
                {
                    // After removal the head is the most recently added remaining notification.
                    // For example, adding A, B and C and then removing C shows B with "(1/2)".
                    Notification nextNotification = popupNotificationDequeue.getFirst();
                    notificationPopupView.setNotification(nextNotification, getPopupContent(nextNotification));
                    notificationPopupView.setVisible(true);
                }
                else
                    notificationPopupView.setVisible(false);
            }
        }
    }
    
    @Override
    public void notificationSettingsChanged(Boolean isSupportedByBrowser, Boolean isAllowed, Boolean isDisallowed)
    {
        // The first callback reports the browser's starting state. A pending enable request either
        // prompts for permission when nothing has been decided yet, or turns desktop notifications
        // on when permission is already granted.
        if (!initialized)
        {
            if (isSupportedByBrowser)
            {
                if (isAllowed == null && setEnabledWhenInitialized)
                    notifier.requestPermission();
                else if (isAllowed == Boolean.TRUE && setEnabledWhenInitialized)
                    desktopNotifications = true;
            }
            else
                desktopNotifications = false;
                
            initialized = true;
        }
        else
        {
            // Later callbacks follow permission changes. Desktop display is on only when the
            // notification manager reports that the user wants it and isAllowed is Boolean.TRUE.
            if (notManager.doesUserWantDesktopNotifications() && isAllowed == Boolean.TRUE)
                desktopNotifications = true;
            else
                desktopNotifications = false;
        }
    }
    
    /**
     * A one-shot java.util.Timer for each notification. Each instance owns its own timer thread
     * until it is cancelled.
     */
    private class PopupTimeoutTimer extends Timer
    {
        private boolean run = true;
        private Notification notification;
        
        public PopupTimeoutTimer(final Notification notification, SharedNotification clientNotification)
        {
            this.notification = notification;
        }
        
        public void start()
        {
            // The delay is read again at scheduling time and given in milliseconds, so a timeout
            // of 5 fires after 5000 ms.
            schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // cancel does not interrupt a task that is already running, so this flag makes
                    // a task that started just before stop return without removing anything.
                    if (!run)
                        return;
                        
                    // The task runs on the timer thread, so the removal is handed to
                    // rootUI.access, which runs it with the UI's session locked.
                    rootUI.access(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removePopupNotification(notification);
                        }
                    });
                }
            }, getNotificationTimeout() * 1000);
        }
        
        public void stop()
        {
            run = false;
            cancel();
        }
    }
}
