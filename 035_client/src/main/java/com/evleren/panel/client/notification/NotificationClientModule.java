package com.evleren.panel.client.notification;

import com.evleren.panel.client.module.ViewClientModule;
import com.evleren.panel.lib.communication.request.Request;

/**
 * View module for the current user's notifications: sends their requests, finds their view
 * factories and keeps the desktop notification choice.
 */
public interface NotificationClientModule extends ViewClientModule {

	public static final String FACTORY_NAME = "com.evleren.panel.client.module.view.notification";

	ClientNotificationViewFactory getViewFactory(String name);

	void sendNotificationRequest(Request request);

	boolean areDesktopNotificationsEnabled();

	boolean areDesktopNotificationsDisallowed();

	void setDesktopNotificationsAllowed();
}
