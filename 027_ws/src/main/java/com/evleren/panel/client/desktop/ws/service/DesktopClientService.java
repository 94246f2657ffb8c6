/*
 * Each call names the client by its desktop session id: two lookups, two outgoing messages that
 * may throw, and connection listeners registered and removed per session id.
 */
package com.evleren.panel.client.desktop.ws.service;

/**
 * Reaches the desktop client connected under a desktop session id.
 */
public interface DesktopClientService {

	String getClientId(String desktopSessionId);

	String getBinaryArgumentFormatString(String desktopSessionId);

	void sendDesktopNotificationMessage(String desktopSessionId, String title, String body, String icon, int timeout) throws Exception;

	void sendLaunchExecutableMessage(String desktopSessionId, String arguments) throws Exception;

	void addConnectionListener(ClientConnectionListener listener, String sessionId);

	void removeConnectionListener(ClientConnectionListener listener, String sessionId);
}
