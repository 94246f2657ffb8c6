package com.evleren.panel.client.action;

/**
 * Told when an action panel is cancelled, so the action holding it can close its popup.
 */
public interface ActionPanelCloseListener {

	void cancel();
}
