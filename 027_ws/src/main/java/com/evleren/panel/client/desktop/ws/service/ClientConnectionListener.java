package com.evleren.panel.client.desktop.ws.service;

import com.evleren.panel.client.desktop.ws.DesktopClientWebsocket;

/**
 * Told when a desktop client connects for a core server (named by its slug) and when it goes.
 */
public interface ClientConnectionListener {

	void clientConnected(String coreServerSlug, DesktopClientWebsocket desktopClientWebsocket);

	void clientDisconnected(String coreServerSlug, DesktopClientWebsocket desktopClientWebsocket);
}
