/*
 * Request to hide or unhide one notification; it carries only the notification id, not the
 * Notification object.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.Notification;

public class NotificationHideRequest extends Request {

	private static final long serialVersionUID = 6045814764263800837L;
	
	private String notificationId;
	
	private boolean hide;
	
	public NotificationHideRequest(){}
	
	/**
	 * Only the id is copied, and a null notification throws NullPointerException here.
	 */
	public NotificationHideRequest(Notification notification, boolean hide) {
		this.notificationId = notification.getId();
		this.hide = hide;
	}
	
	public String getNotificationId() {
		return notificationId;
	}
	
	/**
	 * Returns the requested flag, where true means hide.
	 */
	public boolean isHidden(){
		return hide;
	}
}
