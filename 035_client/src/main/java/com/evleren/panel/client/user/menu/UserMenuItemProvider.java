package com.evleren.panel.client.user.menu;

/**
 * A UserMenuItemProvider creates UserMenuItems for display in the UserMenu
 * and manages them. If OSGI Components get added to a UserMenuClientModule, for each
 * UserMenuItemProvider a new instance of the Provider is being created for each UserMenuClientModules.
 * 
 * The provider needs to be registered in the OSGI Service registry in order to add.
 */
public interface UserMenuItemProvider {

	/**
	 * Matched against component.factory by the user menu's service tracker. Only factories
	 * registered under this name become providers.
	 */
	public static final String FACTORY_NAME = "com.evleren.panel.client.factory.user.menu.item";
	public static final String PROPERTY_ROOT_UI = "rootUI";
	public static final String PROPERTY_DISPLAY = "display";
}
