/*
 * Decides how each incoming notification is surfaced and when it goes away. addPopupNotification
 * picks one of three routes. If the UI has a desktop session and the user setting allows it, a
 * message goes to the desktop client. If browser permission has been granted, a browser
 * notification is shown through DesktopNotifier. Otherwise the notification goes into the in-page
 * NotificationPopupView, fed from a deque with the newest first. Except on the desktop route, a
 * timer removes the notification after the user's timeout. removePopupNotification either hides
 * the browser notification or drops the entry from the deque and shows the next one. Browser
 * permission state arrives through the SettingsListener callback and through
 * setDesktopNotificationsAllowed.
 */
package com.evleren.panel.client.core.notification;

import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.desktop.DesktopClientInitModule;
import com.evleren.panel.client.notification.ClientNotificationViewFactory;
import com.evleren.panel.client.notification.NotificationClientModule;
import com.evleren.panel.client.ui.MainWorkspaceClientModule;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.UserParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.desktopnotifications.DesktopNotifier;
import org.vaadin.desktopnotifications.shared.SharedNotification;

public class PopupNotificationManager implements DesktopNotifier.SettingsListener
{
	private static final Logger logger = LoggerFactory.getLogger(PopupNotificationManager.class);
	
	private final ClientRootUI rootUI;
	private final NotificationClientModule notManager;
	private final DesktopNotifier notifier;
	
	/**
	 * Gates the browser route. It starts false and is set only by setDesktopNotificationsAllowed
	 * and notificationSettingsChanged.
	 */
	private boolean desktopNotificationsAllowed = false;
	private final NotificationPopupView notificationPopupView;
	private final Map<Notification, PopupTimeoutTimer> popupTimeoutTimers = new ConcurrentHashMap<Notification, PopupTimeoutTimer>();
	/**
	 * Its front element is the notification on screen in the in-page view. Every access below is
	 * synchronized on the deque so queue changes and view updates happen as one step.
	 */
	private final LinkedBlockingDeque<Notification> popupNotificationDequeue = new LinkedBlockingDeque<Notification>();
	/**
	 * Holds only notifications sent to the browser. Removal checks membership here to choose
	 * between hiding the browser notification and updating the in-page view.
	 */
	private final Map<Notification, SharedNotification> clientNotifications = new HashMap<Notification, SharedNotification>();

	public PopupNotificationManager(ClientRootUI rootUI, NotificationClientModule notManager)
	{
		this.rootUI = rootUI;
		this.notManager = notManager;
		notifier = new DesktopNotifier();
		notifier.addListener(this);
		notificationPopupView = new NotificationPopupView(rootUI, notManager);
		notificationPopupView.setVisible(false);
		// The extension and overlay are registered under the UI lock, since this constructor may
		// run outside a UI request.
		rootUI.access(new Runnable()
		{
			@Override
			public void run()
			{
				rootUI.addExtension(notifier);
				rootUI.getModule(MainWorkspaceClientModule.class).setFeedbackOverlayComponent(notificationPopupView);
			}
		});
	}
	
	public void shutdown()
	{
		rootUI.getModule(MainWorkspaceClientModule.class).setFeedbackOverlayComponent(null);
		// Stops each pending timer so none fires a removal after shutdown.
		for (PopupTimeoutTimer timer : popupTimeoutTimers.values())
		{
			timer.stop();
		}
	}

    public boolean areDesktopNotificationsEnabled()
    {
        // A missing parameter means enabled. Otherwise the stored value is unwrapped and cast to
        // Boolean.
        UserParameter parameter = rootUI.getCurrentUser().getParameters().get("key", "com.evleren.panel.user.param.notificationEnabled");
        if (parameter == null)
        {
            return true;
        }
		ModelObjectWrapper<?> modelWrapper = (ModelObjectWrapper<?>) (Object) parameter.getValue();
		return (Boolean) modelWrapper.getObject();
    }
    
    public boolean areDesktopNotificationsDisallowed()
    {
    	// Inside a desktop client session browser permission does not matter, so this never
    	// reports it as disallowed there.
    	if (inDesktopClientSession())
    	{
    		return false;
    	}
    	else
    	{
    		return notifier.notificationsAreDisallowedByUser();
    	}
    }
    
    public void setDesktopNotificationsAllowed()
    {
    	// Three outcomes when the browser supports notifications: allowed sets the flag to true,
    	// denied sets it to false, and undecided triggers a permission request. The answer to that
    	// request arrives later through notificationSettingsChanged.
    	if (notifier.notificationsAreSupportedByBrowser())
    	{
    		if (notifier.notificationsAreAllowedByUser())
    		{
        		desktopNotificationsAllowed = true;
    		}
    		else if (notifier.notificationsAreDisallowedByUser())
    		{
        		desktopNotificationsAllowed = false;
    		}
    		else
    		{
        		notifier.requestPermission();
    		}
    	}
    	else
    	{
    		desktopNotificationsAllowed = false;
    	}
    }

    public void addPopupNotification(final Notification notification)
    {
    	SharedNotification clientNotification = null;
    	boolean opendInDesktopClient = false;
        
        String title = rootUI.__(notification.getTitleI18nKey());
        
    	DesktopClientInitModule desktopModule = rootUI.getModule(DesktopClientInitModule.class);
    	// If sending throws, opendInDesktopClient stays false, so a timer is still scheduled
    	// below. When that timer fires, removal finds the notification in neither the map nor the
    	// deque and only refreshes the in-page view's count and visibility.
    	if (desktopModule != null && desktopModule.getDesktopSessionId() != null && areDesktopNotificationsEnabled())
    	{
        	logger.debug("Displaying desktop pop-up notification: {}", title);
    		try
            {
				// The timeout is handed to the desktop client along with the message. No local
				// timer is started for this route.
				desktopModule.sendDesktopNotificationMessage(title, getPopupContent(notification), "/client/VAADIN/themes/isymphony/" + notification.getIconPath(), getNotificationTimeout());
				opendInDesktopClient = true;
			}
            catch (Exception e)
            {
            	logger.error("Exception sending desktop pop-up notification", e);
			}
    	}
    	// Browser notification when the browser allows it and the user has enabled it
        else if(desktopNotificationsAllowed && areDesktopNotificationsEnabled())
        {
        	logger.debug("Displaying browser pop-up notification: {}", title);
            clientNotification = notifier.showNotification(
                    new ThemeResource(notification.getIconPath()),
                    title,
                    getPopupContent(notification)
            );
            // The returned handle is kept so removePopupNotification can hide this exact browser
            // notification later.
            clientNotifications.put(notification, clientNotification);
        }
        else
        {
        	synchronized (popupNotificationDequeue)
        	{
        		// addFirst makes the newest notification the one shown. The count covers
        		// everything still queued.
        		popupNotificationDequeue.addFirst(notification);
            	notificationPopupView.setNotificationCount(popupNotificationDequeue.size());
            	notificationPopupView.setNotification(notification, getPopupContent(notification));
                notificationPopupView.setVisible(true);
        	}
        }
        
        // A timeout of 0 disables automatic removal. With the default of 5, the notification is
        // removed about 5 seconds after being added.
        if (!opendInDesktopClient && getNotificationTimeout() != 0)
        {
        	PopupTimeoutTimer timer = new PopupTimeoutTimer(notification, clientNotification);
        	popupTimeoutTimers.put(notification, timer);
        	timer.start();
        }
    }

    private int getNotificationTimeout()
    {
    	// Defaults to 5 seconds when the user has no timeout parameter. Otherwise the stored value
    	// is unwrapped and cast to Integer.
    	UserParameter parameter = rootUI.getCurrentUser().getParameters().get("key", "com.evleren.panel.user.param.notificationTimeout");
        if (parameter == null)
        {
            return 5;
        }
		else
		{
			ModelObjectWrapper<?> modelWrapper = (ModelObjectWrapper<?>) (Object) parameter.getValue();
			return (Integer) modelWrapper.getObject();
		}
    }
    
    private String getPopupContent(Notification notification)
    {
        // Without a registered view factory for the notification this returns null, and the popup
        // body is set to that null.
        ClientNotificationViewFactory factory = notManager.getViewFactory(notification.getViewFactory());
        if (factory == null)
        {
            return null;
        }
        return factory.getPopupContents(rootUI, notification);
    }
    
    public void removePopupNotification(final Notification notification)
    {
    	logger.debug("Removing popup notification: {}", notification);

    	// The timer is stopped and dropped first, so a notification removed by hand does not get a
    	// second removal from its timer.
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
        	synchronized (popupNotificationDequeue)
        	{
	        	// After removal the new front is shown. For example, with the deque [C, B, A] and
	        	// C on screen, removing C sets the count to 2 and shows B. Once A is also gone,
	        	// the view is hidden.
	        	popupNotificationDequeue.remove(notification);
	            notificationPopupView.setNotificationCount(popupNotificationDequeue.size());
	            if (!popupNotificationDequeue.isEmpty())
	            {
	            	Notification next = popupNotificationDequeue.getFirst();
	            	notificationPopupView.setNotification(next, getPopupContent(next));
	                notificationPopupView.setVisible(true);
	            }
	            else
	            {
	            	notificationPopupView.setVisible(false);
	            }
        	}
        }
    }
    
	@Override
	public void notificationSettingsChanged(Boolean isSupportedByBrowser, Boolean isAllowed, Boolean isDisallowed)
	{
		// Support combined with an undecided permission (both flags null) triggers a permission
		// request. Any other combination enables the browser route only when support and allowance
		// are both TRUE.
		if (isSupportedByBrowser && isAllowed == null && isDisallowed == null)
		{
			notifier.requestPermission();
		}
		else
		{
			desktopNotificationsAllowed = isSupportedByBrowser == Boolean.TRUE && isAllowed == Boolean.TRUE;
		}
	}
    
	private boolean inDesktopClientSession()
	{
		DesktopClientInitModule desktopModule = rootUI.getModule(DesktopClientInitModule.class);
		if (desktopModule != null && desktopModule.getDesktopSessionId() != null)
		{
			return true;
		}
		return false;
	}
    
    /**
     * One-shot task that removes its notification once the timeout has passed, scheduled on the
     * UI's executor service. stop() clears the run flag, so a run that has already started does
     * nothing. cancel(false) does not interrupt a running task.
     */
    private class PopupTimeoutTimer implements Runnable
    {
    	private boolean run = true;
    	private final Notification notification;
    	private ScheduledFuture<?> future;
    	
    	public PopupTimeoutTimer(Notification notification, final SharedNotification clientNotification)
		{
			this.notification = notification;
		}
    	
    	@Override
    	public void run()
    	{
    		if (run)
    		{
    		    // The executor thread is outside the UI request, so removal and its view changes
    		    // run under rootUI.access.
    		    rootUI.access(new Runnable()
    		    {
    		        @Override
    		        public void run()
    		        {
    		            logger.debug("Automatically canceling notification after {} seconds", getNotificationTimeout());
    		            removePopupNotification(notification);
    		        }
    		    });
    		}
    	}
    	
    	public void start()
    	{
    	    logger.debug("Showing popup notification for {} seconds.", getNotificationTimeout());
    		// The timeout is read once when scheduling. The log line in run reads it again, so it
    		// may show a newer value if the setting changed in between.
    		future = rootUI.getExecutorService().schedule(this, getNotificationTimeout(), TimeUnit.SECONDS);
    	}

    	public void stop()
    	{
    		run = false;
    		if (future != null)
    		{
    			future.cancel(false);
    		}
    	}
    }
}
