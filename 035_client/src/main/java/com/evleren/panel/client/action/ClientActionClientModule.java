package com.evleren.panel.client.action;

import com.evleren.panel.client.module.ViewClientModule;

/**
 * View module holding the actions of the client's action bar.
 */
public interface ClientActionClientModule extends ViewClientModule {

	void addClientAction(ClientAction action);

	void removeClientAction(ClientAction action);
}
