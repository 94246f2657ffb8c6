/*
 * Supplies the user statuses entry of the administration menu with sort order 80, and selecting it
 * opens a new UserStatusListComposite in the main composite.
 */
package com.evleren.panel.admin.ui.menu.items;

import com.vaadin.ui.MenuBar;
import com.evleren.panel.admin.menu.service.AbstractAdministrationMenuItem;
import com.evleren.panel.admin.ui.status.UserStatusListComposite;

public class UserStatusesMenuItem extends AbstractAdministrationMenuItem {
	
	/**
	 * This translation key is passed to rootUI.__ when buildItem runs, so the caption is looked up
	 * once per build and not on each selection.
	 */
	private static final String USER_STATUSES_MENU_ITEM_STATUSES_LABEL = "com_evleren_panel_admin_ui_user_UserStatusesMenuItem_StatusesLabel";
	
	@Override
	public int getSortOrder() {
		return 80;
	}

	@Override
	public void buildItem(MenuBar.MenuItem item) {
		item.setText(rootUI.__(USER_STATUSES_MENU_ITEM_STATUSES_LABEL));
		item.setCommand(new MenuBar.Command() {

			private static final long serialVersionUID = -1000137385572549927L;

			@Override
			public void menuSelected(MenuBar.MenuItem selectedItem) {
				rootUI.getMainComposite().openContentComposite(new UserStatusListComposite(rootUI));
			}
		});
	}

}
