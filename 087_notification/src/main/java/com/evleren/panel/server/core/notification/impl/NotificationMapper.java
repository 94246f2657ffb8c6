/*
 * Declares the notification-table operations the manager calls through MyBatis sessions: creating
 * the table, loading every row, and adding, updating or deleting one.
 */
package com.evleren.panel.server.core.notification.impl;

import com.evleren.panel.lib.core.model.Notification;

import java.util.List;

public interface NotificationMapper {
  public void createTable();
  
  public List<Notification> getAll();
  
  public void addNotification(Notification notification);
  
  public void updateNotification(Notification notification);
  
  public void deleteNotification(Notification notification);
}
