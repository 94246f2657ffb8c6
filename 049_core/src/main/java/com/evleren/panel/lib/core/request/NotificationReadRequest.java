/*
 * Request to mark one notification read or unread; it carries only the notification id, not the
 * Notification object.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.Notification;

public class NotificationReadRequest extends Request {

	private static final long serialVersionUID = 6045814764263800837L;
	
	private String notificationId;
	
	private boolean read;
	
	public NotificationReadRequest(){}
	
	/**
	 * Only the id is copied, and a null notification throws NullPointerException here.
	 */
	public NotificationReadRequest(Notification notification, boolean read) {
		this.notificationId = notification.getId();
		this.read = read;
	}
	
	public String getNotificationId() {
		return notificationId;
	}
	
	/**
	 * Returns the requested flag, where true means read.
	 */
	public boolean isRead(){
		return read;
	}
}
