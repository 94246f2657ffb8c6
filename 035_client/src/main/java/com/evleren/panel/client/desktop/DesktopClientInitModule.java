package com.evleren.panel.client.desktop;

import com.evleren.panel.client.module.InitClientModule;

/**
 * An init module that gives a client access to its desktop client, tied to the desktop session id.
 */
public interface DesktopClientInitModule extends InitClientModule {
	/**
	 * Implementations return this from getFactoryName, so changing it changes the name every
	 * implementation reports.
	 */
	public static final String FACTORY_NAME = "com.evleren.panel.client.module.init.desktop";
	

	/**
	 * Returns the desktop session ID for the web socket for this client.
	 * @return
	 */
	public String getDesktopSessionId();
	
	/**
	 * Returns the client id of the desktop client.
	 * @return
	 */
	public String getClientId();
	
	/**
	 * Returns the binary argument format string to use when launching new executables
	 * on the desktop client. Format strings should use %s for each argument, for instance:
	 * "arg1 %s arg2 %s"
	 * @return
	 */
	public String getBinaryArgumentFormatString();
	
	/**
	 * This sends a desktop notification to the desktop client.
	 * @param title
	 * @param body
	 * @param icon
	 * @param timeout In seconds
	 * @throws Exception
	 */
	public void sendDesktopNotificationMessage(String title, String body, String icon, int timeout) throws Exception;
	
	/**
	 * This sends a request to launch a binary on the desktop client machine.
	 * @param binary
	 * @throws Exception
	 */
	public void sendLaunchExecutableMessage(String binary) throws Exception;
}
