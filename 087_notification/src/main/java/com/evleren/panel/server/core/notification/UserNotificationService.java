package com.evleren.panel.server.core.notification;

import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.User;

/**
 * Defines a mechanism that notifies users of events in the system.
 */
public interface UserNotificationService {
  /**
   * Adds a notification to the user.
   * 
   * @param user
   * @param notification
   */
  void addNotification(User user, Notification notification);
  
  /**
   * Update a notification.
   * @param user
   * @param notification
   */
  void updateNotification(User user, Notification notification);
}
