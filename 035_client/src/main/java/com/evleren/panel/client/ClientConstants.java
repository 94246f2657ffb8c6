/*
 * Holds the translation key prefix for user status display names.
 */
package com.evleren.panel.client;

public interface ClientConstants {
	public static final String USER_STATUS_NAME_TRANSLATION_PREFIX = "com.evleren.panel.client.user.status.displayName.";
}
