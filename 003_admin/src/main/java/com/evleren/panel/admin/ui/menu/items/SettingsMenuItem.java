/*
 * Supplies the Settings entry of the administration menu with sort order 100. The top item only
 * carries the translated label, and its two sub-items open the core server properties view and the
 * license management view.
 */
package com.evleren.panel.admin.ui.menu.items;

import com.vaadin.ui.MenuBar;
import com.evleren.panel.admin.menu.service.AbstractAdministrationMenuItem;
import com.evleren.panel.admin.ui.license.LicenseManagmentComposite;
import com.evleren.panel.admin.ui.server.CoreServerPropertiesComposite;

public class SettingsMenuItem extends AbstractAdministrationMenuItem {

	@Override
	public int getSortOrder() {
		return 100;
	}

	@Override
	public void buildItem(MenuBar.MenuItem item) {
		item.setText(rootUI.__("com.evleren.panel.admin.menu.settings.label"));
		// Each selection constructs a fresh composite instead of reusing one, so no view object is
		// kept between openings.
		item.addItem(rootUI.__("com.evleren.panel.admin.menu.settings.system_settings.label"), new MenuBar.Command() {

			private static final long serialVersionUID = -7263711883972925557L;

			@Override
			public void menuSelected(MenuBar.MenuItem selectedItem) {
				rootUI.getMainComposite().openContentComposite(new CoreServerPropertiesComposite(rootUI));
			}
		});
		item.addItem(rootUI.__("com.evleren.panel.admin.menu.settings.licensing.label"), new MenuBar.Command() {

			private static final long serialVersionUID = 287692648069111797L;

			@Override
			public void menuSelected(MenuBar.MenuItem selectedItem) {
				rootUI.getMainComposite().openContentComposite(new LicenseManagmentComposite(rootUI));
			}
		});
	}

}
