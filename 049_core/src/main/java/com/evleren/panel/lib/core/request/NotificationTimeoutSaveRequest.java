/*
 * Request to store a notification timeout for one user, identified by id; both fields can still be
 * changed through setters after construction.
 */
package com.evleren.panel.lib.core.request;

import com.evleren.panel.lib.communication.request.Request;

public class NotificationTimeoutSaveRequest extends Request {

	private static final long serialVersionUID = -7259120627577921790L;

	private String userId;
		
	/**
	 * The value is kept exactly as given; no range or unit is checked here, so zero or negative
	 * values pass through.
	 */
	private int notificationTimeout;
	
	
	public NotificationTimeoutSaveRequest(String userId, int notificationTimeout) {
		this.userId = userId;
		this.notificationTimeout = notificationTimeout;
	}
	
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getNotificationTimeout() {
		return notificationTimeout;
	}
	public void setNotificationTimeout(int notificationTimeout) {
		this.notificationTimeout = notificationTimeout;
	}
	
	
}
