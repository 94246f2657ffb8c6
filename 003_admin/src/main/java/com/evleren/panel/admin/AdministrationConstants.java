/*
 * Holds the translation key prefixes that are joined with a user status or user group name to look
 * up its display name.
 */
package com.evleren.panel.admin;

public interface AdministrationConstants {

	String USER_STATUS_NAME_TRANSLATION_PREFIX = "com.evleren.panel.admin.user.status.displayName.";
	String USER_GROUP_NAME_TRANSLATION_PREFIX = "com.evleren.panel.admin.user.group.displayName.";

}
