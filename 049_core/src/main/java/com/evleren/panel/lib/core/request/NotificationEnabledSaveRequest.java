/*
 * Asks for the notification switch of the user with the given id to be saved as on or off. Both
 * values are set once in the constructor, and the class has no setters.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;

public class NotificationEnabledSaveRequest extends Request {

	private static final long serialVersionUID = 1L;

	private String userId;
	private boolean notificationEnabled;

	public NotificationEnabledSaveRequest(String userId, boolean notificationEnabled) {
		this.userId = userId;
		this.notificationEnabled = notificationEnabled;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isNotificationEnabled() {
		return notificationEnabled;
	}
}
