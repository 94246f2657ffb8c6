/*
 * Contract for a service that supplies the notification components for a client UI and reads or
 * sets whether desktop notifications are enabled. The constants name the "app" property key and
 * the factory name under which the service is looked up.
 */
package com.evleren.panel.client.notification;

import com.vaadin.ui.Component;

public interface ClientNotificationManagerService {
  public static final String PROPERTY_APP = "app";
  public static final String FACTORY_NAME = "com.evleren.panel.client.notification.ClientNotificationManagerService";

  public abstract Component getComponent();

  public abstract Component getPopupComponent();

  public abstract boolean areDesktopNotificationsEnabled();

  public abstract boolean areDesktopNotificationsDisallowed();

  public abstract void setDesktopNotificationsEnabled(boolean b);

}
