/*
 * Declares the administration module contract through which UI parts register a model listener to
 * receive the desktop configuration model, and unregister it again.
 */
package com.evleren.panel.admin.desktop.module;

import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;

public interface DesktopModelAdminModule extends AdministrationModule {

	static final String FACTORY_NAME = "com.evleren.panel.admin.factory.admin_module.core_server.desktop.model";
	public void loadDesktopkModel(ModelClient.ModelListener listener);
	public void unloadDesktopModel(ModelClient.ModelListener listener);
}
