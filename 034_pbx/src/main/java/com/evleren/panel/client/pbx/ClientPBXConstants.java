/*
 * Holds shared client PBX constants, here one translation key prefix.
 */
package com.evleren.panel.client.pbx;

public interface ClientPBXConstants {
	
	public static final String EXTENSION_GROUP_NAME_TRANSLATION_PREFIX = "com.evleren.panel.client.pbx.extensionGroup.displayName.";

}
