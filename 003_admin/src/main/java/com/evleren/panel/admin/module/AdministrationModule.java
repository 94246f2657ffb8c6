package com.evleren.panel.admin.module;

import com.evleren.panel.lib.vaadin.module.UIModule;

import org.osgi.service.component.ComponentContext;

public interface AdministrationModule extends UIModule {
	static final String INIT_FACTORY_NAME = "com.evleren.panel.admin.factory.admin_module.init";
	static final String LOGIN_FACTORY_NAME = "com.evleren.panel.admin.factory.admin_module.login";
	static final String CORE_SERVER_MODEL_FACTORY_NAME = "com.evleren.panel.admin.factory.admin_module.core_server.model";
	static final String CORE_SERVER_FACTORY_NAME = "com.evleren.panel.admin.factory.admin_module.core_server";

	/**
	 * Key of the component property that must hold the AdministrationRootUI. Startup fails without
	 * it.
	 */
	static final String PARAM_ROOT_UI = "rootUI";

	/** Activation of the module's component: takes the root UI from the component properties. */
	void startup(ComponentContext context);

	/** Deactivation of the module's component. */
	void shutdown(ComponentContext context);
}
