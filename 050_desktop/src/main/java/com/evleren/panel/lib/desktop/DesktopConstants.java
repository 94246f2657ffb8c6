package com.evleren.panel.lib.desktop;

/**
 * Holds identifiers shared by code that requests or serves the desktop configuration.
 */
public class DesktopConstants {

	/**
	 * Request-ID for requesting the desktop configuration.
	 */
	public static final String DESKTOP_CONFIG_REQUEST_ID = "com.evleren.panel.desktop.config.request";
}
