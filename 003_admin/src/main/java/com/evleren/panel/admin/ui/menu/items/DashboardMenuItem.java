/*
 * Supplies the Dashboard entry of the administration menu with sort order 0. It is a single
 * clickable item with no sub-items that opens a new DashboardComposite in the main composite each
 * time it is selected.
 */
package com.evleren.panel.admin.ui.menu.items;

import com.vaadin.ui.MenuBar;
import com.evleren.panel.admin.menu.service.AbstractAdministrationMenuItem;
import com.evleren.panel.admin.ui.DashboardComposite;

public class DashboardMenuItem extends AbstractAdministrationMenuItem {

	@Override
	public int getSortOrder() {
		return 0;
	}

	@Override
	public void buildItem(MenuBar.MenuItem item) {
		item.setText(rootUI.__("com_evleren_panel_admin_menu_items_DashboardMenuItem_DashboardMenuItem"));
		item.setCommand(new MenuBar.Command() {

			private static final long serialVersionUID = -4791222664412792404L;

			@Override
			public void menuSelected(MenuBar.MenuItem selectedItem) {
				rootUI.getMainComposite().openContentComposite(new DashboardComposite(rootUI.getMainComposite()));
			}
		});
	}

}
