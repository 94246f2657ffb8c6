package com.evleren.panel.client.desktop.resource.servlet.service;

/**
 * Provides the version and language messages of the Desktop Client.
 */
public interface DesktopInstallerService {

	/**
	 * @return a message containing the latest version of the desktop client.
	 */
	Object getVersion();

	/**
	 * @return a message describing the available language files.
	 */
	Object getLanguage();
	
}
