package com.evleren.panel.client.action;

import com.evleren.panel.client.module.ViewClientModule;

/**
 * View module holding the actions of the client's action bar.
 */
public interface ClientActionClientModule extends ViewClientModule {

	public static final String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.client_action";

	void addClientAction(ClientAction action);

	void removeClientAction(ClientAction action);
}
