/*
 * Base for administration modules: startup copies the root UI from the component properties into
 * rootUI for subclasses and throws when it is missing or of another type, while shutdown does
 * nothing.
 */
package com.evleren.panel.admin.module;

import com.evleren.panel.admin.AdministrationRootUI;

import org.osgi.service.component.ComponentContext;

public abstract class BaseAdministrationModule implements AdministrationModule {

	protected AdministrationRootUI rootUI;

	@Override
	public void startup(ComponentContext context) {
		Object rootUIObj = context.getProperties().get(PARAM_ROOT_UI);
		if (!(rootUIObj instanceof AdministrationRootUI)) {
			throw new IllegalArgumentException("No ClientRootUI provided.");
		}
		// the cast is safe; we checked "instanceof AdministrationRootUI" right above.
		rootUI = (AdministrationRootUI) rootUIObj;
	}

	@Override
	public void shutdown(ComponentContext context) {
		// No action required
	}

}
