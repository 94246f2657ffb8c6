/*
 * Carries a notification to be added for one user, who is named by id. The no-arg constructor
 * leaves both fields null.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.User;

public class NotificationAddRequest extends Request {

	private static final long serialVersionUID = 1L;

	private String userId;
	private Notification notification;

	public NotificationAddRequest() {
	}

	/**
	 * Only the user id is kept; a null user throws NullPointerException.
	 */
	public NotificationAddRequest(User user, Notification notification) {
		this.userId = user.getId();
		this.notification = notification;
	}

	public String getUserId() {
		return userId;
	}

	public Notification getNotification() {
		return notification;
	}

	@Override
	public String toString() {
		// Unset fields print as "null", and the notification part is whatever the notification's
		// own toString returns.
		return "NotificationAddRequest [userId=" + userId + ", notification=" + notification + "]";
	}
}
