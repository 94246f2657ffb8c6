/*
 * Receives items from providers: addItem places an item in its section, updateItem refreshes how
 * it is shown, removeItem drops it.
 */
package com.evleren.panel.client.user.menu;

import com.evleren.panel.client.module.ViewClientModule;

public interface UserMenuClientModule extends ViewClientModule {
	
	public static final String FACTORY_NAME  = "com.evleren.panel.client.module.view.user_menu";
	
	public void addItem(UserMenuItem item);
	public void updateItem(UserMenuItem item);
	public void removeItem(UserMenuItem item);
}
