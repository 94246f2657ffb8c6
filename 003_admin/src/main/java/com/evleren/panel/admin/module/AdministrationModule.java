package com.evleren.panel.admin.module;

import com.evleren.panel.lib.vaadin.module.UIModule;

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
}
