/*
 * Adds an administration menu entry that fetches the desktop configuration model and opens a
 * properties editor for it when selected. Fetching registers a listener with the desktop admin
 * module and blocks until the listener receives a model or the wait times out. The listener is
 * unregistered on every exit path. A missing module, a timeout or an interruption is logged and
 * shown in an error dialog.
 */
package com.evleren.panel.admin.desktop.ui.menu;

import com.vaadin.ui.MenuBar;
import com.evleren.panel.admin.desktop.module.DesktopModelAdminModule;
import com.evleren.panel.admin.desktop.module.impl.DesktopModelAdminModuleImpl;
import com.evleren.panel.admin.desktop.ui.DesktopPropertiesComposite;
import com.evleren.panel.admin.menu.service.AbstractAdministrationMenuItem;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;
import com.evleren.panel.lib.util.WaitableBoolean;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An administration menu item for the desktop model. It provides access to the desktop model form
 * to allow the user to edit the model
 */
public class DesktopMenuItem extends AbstractAdministrationMenuItem {
	
	private static final Logger logger = LoggerFactory.getLogger(DesktopModelAdminModuleImpl.class);

	private static final long	MODEL_WAIT_TIMEOUT				= 3000;

	private static final String	I18N_KEY_DESKTOP_CLIENT			= "com.evleren.panel.admin.desktop.desktop_client";

	@Override
	public int getSortOrder() {
		return 90;
	}

	@Override
	public void buildItem(MenuBar.MenuItem item) {
		item.setText(rootUI.__(I18N_KEY_DESKTOP_CLIENT));
		item.setCommand(new MenuBar.Command() {
			private static final long	serialVersionUID	= -6910494302245901795L;

			@Override
			public void menuSelected(MenuBar.MenuItem selectedItem) {
				try {
					// The model is fetched on the thread handling the menu click, so the click can
					// block for up to MODEL_WAIT_TIMEOUT.
					rootUI.getMainComposite().openContentComposite(new DesktopPropertiesComposite(rootUI, getDesktopConfigModel()));
				}catch (Exception e) {
					logger.error("Failed to get the desktop configuration model", e);
					rootUI.openErrorDialog("Failed to get the desktop configuration model", e);
				}
			}
		});
		
	}
	
	private DesktopConfigModel getDesktopConfigModel() throws InterruptedException, TimeoutException
	{
		DesktopModelAdminModule module = null;
		ModelClient.ModelListener listener = null;

		try {
			module = rootUI.getModule(DesktopModelAdminModule.class);

			if (module == null) {
				throw new IllegalStateException("The desktop model admin module is not available");
			}

			final WaitableBoolean modelAvialable = new WaitableBoolean();
			// The one-element array lets the anonymous listener hand back its result, because the
			// local variables it captures must be effectively final.
			final DesktopConfigModel modelHolder[] = new DesktopConfigModel[1];

			listener = new ModelClient.ModelListener() {

				@Override
				public void modelAvailable(String key, Model model) {
					modelHolder[0] = (DesktopConfigModel) model;
					modelAvialable.setValue(true);
				}

				@Override
				public void modelUnavailable(String key, Model model) {
					// Do nothing
				}
			};

			module.loadDesktopkModel(listener);

			// A false result means no modelAvailable callback set the flag before the timeout, so
			// modelHolder[0] is never read unset.
			if (modelAvialable.waitUntilTrue(MODEL_WAIT_TIMEOUT)) {
				return modelHolder[0];
			} else {
				throw new TimeoutException("Timeout waiting for desktop configuration model");
			}
		} finally {
			// If the module was missing, no listener was registered, so the unload step is
			// skipped.
			if (module != null && listener != null) {
				module.unloadDesktopModel(listener);
			}
		}
	}

}
