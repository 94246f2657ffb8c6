package com.evleren.panel.client.module;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.vaadin.module.UIModule;

import org.osgi.service.component.ComponentContext;

/**
 * Base of the client modules: takes the root UI from the "rootUI" property that the root UI passes
 * to each module factory.
 */
public abstract class BaseClientModule implements UIModule {

	public static final String PARAM_ROOT_UI = "rootUI";

	protected ClientRootUI rootUI;

	public void startup(ComponentContext context) {
		final Object rootUIObj = context.getProperties().get(PARAM_ROOT_UI);
		if (!(rootUIObj instanceof ClientRootUI)) {
			throw new IllegalArgumentException("No ClientRootUI provided.");
		}
		rootUI = (ClientRootUI) rootUIObj;
	}

	public void shutdown(ComponentContext context) {
		// No action required
	}
}
