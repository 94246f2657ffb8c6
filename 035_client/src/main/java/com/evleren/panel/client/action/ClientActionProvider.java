package com.evleren.panel.client.action;

/**
 * Hands its actions to each registered listener.
 */
public interface ClientActionProvider {

	void registerClientActionListener(ClientActionListener listener);

	void unregisterClientActionListener(ClientActionListener listener);
}
