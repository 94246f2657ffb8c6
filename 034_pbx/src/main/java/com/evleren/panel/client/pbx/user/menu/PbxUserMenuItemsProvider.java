/*
 * Contributes a "pbx" section to the user menu holding two items: one opens the do-not-disturb
 * dialog and the other opens the extension groups dialog. startup adds both items to the inherited
 * display after the base startup runs, and shutdown removes the same instances. Within the
 * section, DND settings sorts at 0 and extension groups at 10, and the section itself sorts at 50.
 */
package com.evleren.panel.client.pbx.user.menu;

import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.pbx.user.menu.ui.DndDialog;
import com.evleren.panel.client.pbx.user.menu.ui.ExtensionGroupDialogComponent;
import com.evleren.panel.client.user.menu.BaseUserMenuItem;
import com.evleren.panel.client.user.menu.BaseUserMenuItemProvider;
import com.evleren.panel.client.user.menu.UserMenuSection;

import org.osgi.service.component.ComponentContext;

public class PbxUserMenuItemsProvider extends BaseUserMenuItemProvider {

	/**
	 * One shared static section object, so both items report the same section instance.
	 */
	public static final UserMenuSection PBX_SECTION = new UserMenuSection() {
		
		@Override
		public int getSortOrder() {
			return 50;
		}
		
		@Override
		public String getName() {
			return "pbx";
		}
	};
	
	/**
	 * Created once per provider, so the exact objects added in startup are the ones removed in
	 * shutdown.
	 */
	private ExtensionGroupsMenuItem extGroupsItem = new ExtensionGroupsMenuItem();
	private DndMenuItem dndMenuItem = new DndMenuItem();

	@Override
	public void startup(ComponentContext ctx) {
		// The base startup runs before the items are added to display.
		super.startup(ctx);
		display.addItem(extGroupsItem);
		display.addItem(dndMenuItem);
		
	}

	/**
	 * Removes the two items added by startup, using the same instances.
	 */
	public void shutdown(ComponentContext ctx) {
		display.removeItem(extGroupsItem);
		display.removeItem(dndMenuItem);
	}

	private class ExtensionGroupsMenuItem extends BaseUserMenuItem {
		private static final String I18N_KEY_EXTENSION_GROUPS = "com.evleren.panel.client.pbx.user_menu.extension_groups";
		
		@Override
		public int getSortOrder() {
			return 10;
		}

		@Override
		public UserMenuSection getMenuSection() {
			return PBX_SECTION;
		}

		@Override
		public String getText() {
			// The label is translated through rootUI on each call instead of being cached.
			return PbxUserMenuItemsProvider.this.rootUI.__(I18N_KEY_EXTENSION_GROUPS);
		}

		@Override
		public void onClick() {
			// Each click adds a new dialog window; earlier ones are not reused.
			PbxUserMenuItemsProvider.this.rootUI.addWindow(new  ExtensionGroupDialogComponent(PbxUserMenuItemsProvider.this.rootUI));
		}
		
	}
	
	private class DndMenuItem extends BaseUserMenuItem {

		private static final String I18N_KEY_DND_SETTINGS = "com.evleren.panel.client.pbx.user_menu.dnd_settings";
		
		@Override
		public int getSortOrder() {
			return 0;
		}

		@Override
		public UserMenuSection getMenuSection() {
			return PBX_SECTION;
		}

		@Override
		public String getText() {
			return PbxUserMenuItemsProvider.this.rootUI.__(I18N_KEY_DND_SETTINGS);
		}

		@Override
		public void onClick() {
			PbxUserMenuItemsProvider.this.rootUI.addWindow(new DndDialog(PbxUserMenuItemsProvider.this.rootUI));
		}

		@Override
		public Resource getIcon() {
			// Only the DND item supplies an icon.
			return new ThemeResource("images/dnd.png");
		}
	}

}
